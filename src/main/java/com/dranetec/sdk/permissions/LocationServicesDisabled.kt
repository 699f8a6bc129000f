/*
 * Singleton state-change command whose l1Event getter builds a new L1Event on each read:
 * PERMISSIONS trigger, outage category, location-disabled reason.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object LocationServicesDisabled: GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "outage.disabled",
            "location.disabled"
        )
}
