/*
 * Turns system location-provider changes into SDK events. For a valid account, each provider
 * change posts a LocationSettingsChangedEvent labelled enabled or disabled. When providers are off
 * while the SDK is collecting locations, it also posts a sticky TrackingErrorEvent. Registration
 * goes through SmartBroadcastReceiver, so repeated register or unregister calls are tolerated.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager

import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.eventbus.TrackingErrorEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.CollectingLocations
import com.dranetec.sdk.service.health.LocationSettingsChangedEvent
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.StaticUtilsAdapter

import org.greenrobot.eventbus.EventBus

class LocationProviderStateBroadcastReceiver :
    SmartBroadcastReceiver("LocationProviderStateBR") {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                with(Injector.getAccountRepository()) {
                    if (isAccountValid()) {
                        with(Injector.getAccount(this).sdkServiceState) {
                            // Provider state is read from the system on each broadcast instead of
                            // from the intent, so the event reflects the state at delivery time.
                            val isLocationProvidersEnabled = StaticUtilsAdapter.sInstance.isLocationProvidersEnabled(context)
                            val locationProviderEvent = if (isLocationProvidersEnabled) {
                                HTLogger.d(getTAG(), "Generating location_provider.granted event")
                                LocationSettingsChangedEvent("LOCATION_PROVIDER_ENABLED")
                            } else {
                                HTLogger.d(getTAG(), "Generating location_provider.denied event")
                                LocationSettingsChangedEvent("LOCATION_PROVIDER_DISABLED")
                            }
                            // The settings event is posted for both outcomes and before the error
                            // check, so listeners see every change, including re-enabling.
                            EventBus.getDefault().post(locationProviderEvent)

                            if (!isLocationProvidersEnabled) {
                                if (collectingLocations.value == CollectingLocations.COLLECTING_LOCATIONS) {
                                    // The error is sticky so subscribers registered later still
                                    // receive it, and it is raised only while collection is
                                    // active, not on every disable.
                                    EventBus.getDefault().postSticky(TrackingErrorEvent(TrackingError(4)))
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                return
            }
        }
    }

    override fun getIntentFilter(): IntentFilter =
        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
}
