/*
 * Handles one kind of effect; `in` lets a handler of a supertype stand in for a subtype.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.Effect

internal interface EffectHandler<in T : Effect> {
    fun handle(effect: T)
}
