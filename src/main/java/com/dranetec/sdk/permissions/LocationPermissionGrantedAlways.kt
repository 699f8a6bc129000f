/*
 * Singleton command for location permission granted always; reported as "status.update", not
 * "resumption.granted", with a fresh L1Event per read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionGrantedAlways : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "status.update",
            "location.permission_always"
        )
}
