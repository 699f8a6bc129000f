/*
 * Base receiver that remembers whether it is registered, so register and unregister can be called
 * repeatedly without registering twice. Subclasses provide the filter and the tag used in logs.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import com.dranetec.sdk.logger.HTLogger

abstract class SmartBroadcastReceiver(private val TAG: String) : BroadcastReceiver() {

    private var isRegistered = false

    protected fun getTAG(): String = TAG

    abstract fun getIntentFilter(): IntentFilter

    fun register(context: Context) {
        try {
            if (!isRegistered) {
                context.registerReceiver(this, getIntentFilter())
                // Set only after registerReceiver returns, so a failed registration leaves the
                // receiver open to another attempt.
                isRegistered = true
            }

        } catch (e: Exception) {
            HTLogger.w(TAG, "Cannot register receiver \${receiver.javaClass.simpleName}", e)
        }
    }

    fun unregister(context: Context) {
        if (isRegistered) {
            try {
                context.unregisterReceiver(this)

            } catch (e: Exception) {
                HTLogger.w(TAG, "Cannot register receiver \${receiver.javaClass.simpleName}", e)
            }
        }
        // Cleared even when unregistering threw, so the next register call tries afresh.
        isRegistered = false
    }

    protected fun getTag(): String = TAG

}
