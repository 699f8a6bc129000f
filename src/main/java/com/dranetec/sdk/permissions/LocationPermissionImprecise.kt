/*
 * Singleton command for imprecise location permission; grouped under "outage.denied" like the
 * denied cases, with a new L1Event per read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationPermissionImprecise : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "outage.denied",
            "location.permission_imprecise"
        )
}
