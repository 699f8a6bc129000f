/*
 * Builds a fresh BatteryStatus each time currentBatteryState is read. Level, scale, health,
 * presence and plug state come from the sticky ACTION_BATTERY_CHANGED intent, while status and
 * capacity come from BatteryManager. When no sticky intent is returned, a status filled with -1
 * values and presence true is returned instead.
 */
package com.dranetec.sdk.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.dranetec.coresdk.android.model.BatteryStatus

internal class BatteryDataProvider(private val context: Context) {

    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    val currentBatteryState: BatteryStatus get() {

        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // Passing a null receiver only returns the current sticky intent, so nothing is registered
        // and nothing needs unregistering.
        val batteryIntentData = context.registerReceiver(null, intentFilter)

        // From Android 8 the status is read from BatteryManager; before that it comes from the
        // intent extra, or -1 if either is missing.
        val statusInt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
        } else {
            batteryIntentData?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        }

        var level = -1
        var scale = -1
        var health = -1
        var isBatteryPresent = true
        var plugged = 0
        var capacity = -1

        var osBatteryStatus: BatteryStatus? = null

        batteryIntentData?.let {
            level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            health = it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            isBatteryPresent = it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
            plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            osBatteryStatus = BatteryStatus(
                level,
                scale,
                capacity,
                isBatteryPresent,
                statusInt,
                plugged,
                health
            )
        }
        // Fallback when the sticky intent was null.
        return osBatteryStatus ?: BatteryStatus(-1, -1, -1, true, -1, -1, -1)
    }
}
