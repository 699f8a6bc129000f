/*
 * Singleton command for a granted activity permission; its getter returns a fresh
 * "resumption.granted" L1Event on every read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object ActivityPermissionGranted : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(StartTrigger.PERMISSIONS, "resumption.granted", "activity.permission_granted")
}
