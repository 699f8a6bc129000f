/*
 * Singleton command, the resumption variant of a when-in-use location grant; unlike
 * LocationPermissionGrantedForegroundStart it reports "resumption.granted" rather than
 * "status.update".
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionGrantedForegroundResumption :
    GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "resumption.granted",
            "location.permission_granted_when_in_use"
        )
}
