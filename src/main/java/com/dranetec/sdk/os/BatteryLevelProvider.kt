/*
 * Reads battery charge as a percentage from the system BatteryManager, which is fetched once when
 * the provider is constructed.
 */
package com.dranetec.sdk.os

import android.content.Context
import android.os.BatteryManager

internal class BatteryLevelProvider(private val appContext: Context) {
    private val batteryService: BatteryManager =
        appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    fun getBatteryLevelPercent(): Int {
        return batteryService.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
