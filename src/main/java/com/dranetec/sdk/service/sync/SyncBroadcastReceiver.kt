/*
 * Turns a broadcast that carries a sync trigger as an ordinal extra back into a SyncTrigger. When
 * the account repository reports a valid account, it asks the account's core SDK provider to sync
 * the device for any trigger other than APP_STOP. getIntentFilter supplies the two actions this
 * receiver listens for. Intents without an in-range ordinal are logged and dropped.
 */
package com.dranetec.sdk.service.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.health.receivers.SmartBroadcastReceiver
import com.dranetec.sdk.utils.Injector

import kotlinx.coroutines.delay

class SyncBroadcastReceiver : SmartBroadcastReceiver(TAG) {

    override fun onReceive(context: Context?, intent: Intent?) {
        HTLogger.d(TAG, "Received sync broadcast $intent")
        // A null intent and a missing extra both collapse to NO_VALUE (-1), which fails the range
        // check below.
        val triggerOrdinal =
            intent?.getIntExtra(TRIGGER_ORDINAL_EXTRA, NO_VALUE) ?: NO_VALUE
        // The ordinal must lie in 0 until values().size; with two triggers, for example, 2 is
        // rejected before the array lookup could throw.
        if (triggerOrdinal >= 0 && SyncTrigger.values().size > triggerOrdinal) {
            val accountRepository = Injector.getAccountRepository()
            // With an invalid account the intent is ignored without the skip log.
            if (accountRepository.isAccountValid()) {
                val trigger = SyncTrigger.values()[triggerOrdinal]
                when (trigger) {
                    SyncTrigger.APP_STOP -> {
                        // nothing is synced when the app stops
                    }
                    else -> {
                        Injector.getAccount(accountRepository).coreSDKProvider.syncDevice("app_init")
                    }
                }
            }
        } else {
            HTLogger.d(TAG, "No valid trigger specified. Skipping intent $intent")
        }
    }

    override fun getIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.dranetec.sdk.service.sync.APP_START")
            addAction("com.dranetec.sdk.service.sync.APP_STOP")
        }
    }

    /**
     * Waits one second, runs the step once more and only logs the result.
     */
    private suspend fun retry(syncStep: DeviceStateSyncStep) {
        delay(1000)
        val result = syncStep.execute()
        HTLogger.d(TAG, "Sync retry result is $result.")
    }

    companion object {
        const val TAG = "SyncBroadcastReceiver"
        const val TRIGGER_ORDINAL_EXTRA =
            "com.dranetec.sdk.service.sync.${TAG}.TRIGGER_ORDINAL_EXTRA"
        const val NO_VALUE = -1
        const val LESS_THEN_ANR_DELAY_SECONDS = 50L
    }

}
