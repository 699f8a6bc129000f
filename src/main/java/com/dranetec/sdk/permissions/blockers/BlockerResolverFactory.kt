/*
 * Static access for Java callers, returning Injector's blocker resolver on each call.
 */
package com.dranetec.sdk.permissions.blockers

import com.dranetec.sdk.utils.Injector

internal object BlockerResolverFactory {
    @JvmStatic
    fun getResolver(): BlockerResolver = Injector.blockerResolver
}
