package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event

/**
 * Subtypes carrying a fixed health event: trigger, category and name per object.
 */
internal sealed class GeneralSDKStateChangeCommandWithL1Event : GeneralSDKStateChangeCommand() {
    /**
     * L1 health event to describe config change.
     */
    abstract val l1Event: L1Event
}
