/*
 * Singleton command for a denied location permission; each l1Event read creates a new
 * "outage.denied" L1Event under PERMISSIONS.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionDenied : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "outage.denied",
            "location.permission_denied"
        )
}
