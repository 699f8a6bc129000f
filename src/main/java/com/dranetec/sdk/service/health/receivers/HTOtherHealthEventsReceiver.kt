/*
 * Reposts each OS broadcast whose action is a key of HealthData.HINT_FOR_ACTIONS as a sticky
 * GenericHealthEvent carrying that action. getIntentFilter builds the filter to register this
 * receiver with.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.service.recievers.GenericHealthEvent

import org.greenrobot.eventbus.EventBus

/**
 * Turns the OS broadcasts that HealthData has hints for (app update, locale change) into sticky
 * GenericHealthEvents.
 */
class HTOtherHealthEventsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is dropped.
        val action = intent.action ?: return
        HTLogger.i(TAG, "Received L0 health event : $action")
        // Sticky, so a subscriber registering later still gets the latest event of this type.
        EventBus.getDefault().postSticky(GenericHealthEvent(action))
    }

    fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        // Every key of HINT_FOR_ACTIONS is added, so the filter follows that map.
        HealthData.HINT_FOR_ACTIONS.keys.forEach { intentFilter.addAction(it) }
        return intentFilter
    }

    companion object {
        private const val TAG = "HTOtherHealthEventsReceiver"
    }
}
