/*
 * Singleton command describing battery saver being disabled; the getter builds a new
 * "status.update" L1Event on each read.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object BatteryModeNormal : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(
            StartTrigger.PERMISSIONS,
            "status.update",
            "battery.power_saving_mode_disabled"
        )
}
