/*
 * Mirrors BatteryModeNormal with the same trigger and "status.update" value, differing only in the
 * "enabled" last string.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object BatterySaverMode : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "status.update",
            "battery.power_saving_mode_enabled"
        )
}
