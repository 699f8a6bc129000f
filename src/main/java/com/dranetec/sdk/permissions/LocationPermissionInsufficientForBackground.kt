/*
 * Singleton command reporting "outage.denied" with "location.permission_when_in_use_background";
 * the getter builds a fresh L1Event under PERMISSIONS on every read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionInsufficientForBackground :
    GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "outage.denied",
            "location.permission_when_in_use_background"
        )
}
