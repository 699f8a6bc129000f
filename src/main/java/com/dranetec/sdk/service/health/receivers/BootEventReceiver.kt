/*
 * Handles system boot and shutdown broadcasts for the SDK. On boot, it restarts the tracking
 * service only when a valid account was last in the collecting-locations state. On shutdown, it
 * publishes a sticky OsShutdownEvent on the default EventBus. getIntentFilter supplies both
 * actions so the receiver can be registered dynamically.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.CollectingLocations
import com.dranetec.sdk.service.recievers.OsShutdownEvent
import com.dranetec.sdk.utils.Injector

import org.greenrobot.eventbus.EventBus

class BootEventReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootEventReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is ignored outright, since neither branch could match it.
        val action = intent.action ?: return
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            HTLogger.i(TAG, "Received L0 Boot event : $action")

            with(Injector.getAccountRepository()) {
                if (isAccountValid()) {
                    // The service restarts only when the stored state says locations were being
                    // collected, so an SDK that was idle or stopped before reboot stays stopped.
                    if (Injector.getAccount(this).sdkServiceState.collectingLocations.value
                        == CollectingLocations.COLLECTING_LOCATIONS
                    ) {
                        with(Injector.getAccount(this)) {
                            HTLogger.d(TAG, "Restarting dranetec sdk after boot")
                            // The triggering action is passed through with an empty Bundle, so the
                            // service can tell this start came from a boot.
                            coreSDKProvider.startDranetecService(action, Bundle(0))
                        }
                    }
                }
            }
        } else if (action == Intent.ACTION_SHUTDOWN) {
            HTLogger.i(TAG, "Received L0 Shutdown event : $action")
            EventBus.getDefault().postSticky(OsShutdownEvent(action))
        }
    }

    fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED)
        intentFilter.addAction(Intent.ACTION_SHUTDOWN)
        return intentFilter
    }
}
