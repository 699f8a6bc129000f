/*
 * Singleton command reporting "resumption.granted" with "location.permission_granted", a last
 * string without the "when_in_use" suffix used by the foreground variants.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionGrantedResumption : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "resumption.granted",
            "location.permission_granted"
        )
}
