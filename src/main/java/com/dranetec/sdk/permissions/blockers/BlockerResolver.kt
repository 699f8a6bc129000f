package com.dranetec.sdk.permissions.blockers

import com.dranetec.sdk.Blocker

/**
 * Reports the current blockers and opens the screen that resolves one.
 */
interface BlockerResolver {
    fun resolve(blocker: Blocker)
    fun getBlockers(): Set<Blocker>
}
