/*
 * Singleton command for a when-in-use location grant reported as "status.update"; the getter
 * returns a new L1Event under PERMISSIONS per read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionGrantedForegroundStart :
    GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "status.update",
            "location.permission_when_in_use"
        )
}
