/*
 * Bridges device locations back into the core: the settings effect subscribes the location sensor
 * with the effect's value as an Int, each fix is converted to the core's OSLocation, paired with
 * the current battery state and time, and sent back as a LocationAction, while an off action
 * unsubscribes.
 */
package com.dranetec.sdk.effects

import android.location.Location
import android.os.Build
import com.dranetec.coresdk.android.model.LocationAction
import com.dranetec.coresdk.android.model.OSLocation
import com.dranetec.coresdk.android.model.OffAction
import com.dranetec.coresdk.android.model.SetLocationManagerSettingsEffect
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.core.SDKCore
import com.dranetec.sdk.service.sensor.LocationSensor
import com.dranetec.sdk.utils.Time

internal class SetLocationManagerSettingsHandler(
    private val locationProvider: LocationSensor,
    private val batteryDataProvider: BatteryDataProvider,
    private val sdkCore: SDKCore
) : EffectHandler<SetLocationManagerSettingsEffect> {
    override fun handle(effect: SetLocationManagerSettingsEffect) {
        // Passing onLocationReceived as the callback closes the loop from core effect to sensor
        // and back into the core.
        locationProvider.subscribe(effect.value.toInt(), this::onLocationReceived)
    }

    internal fun onLocationReceived(location: Location) {
        val osLocation = location.run {
            // isMock exists only from Android 12 (API 31); older versions read the deprecated
            // isFromMockProvider instead.
            OSLocation(
                latitude,
                longitude,
                accuracy.toDouble(),
                time,
                altitude,
                bearing,
                speed,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider
            )
        }

        // The action's timestamp is the time of handling, while the fix's own time travels inside
        // OSLocation.
        val locationAction = LocationAction(
            batteryDataProvider.currentBatteryState,
            Time.now().timestamp,
            osLocation
        )

        sdkCore.handleAction(locationAction)
    }

    fun onOff(action: OffAction) {

        locationProvider.unsubscribe()
    }
}
