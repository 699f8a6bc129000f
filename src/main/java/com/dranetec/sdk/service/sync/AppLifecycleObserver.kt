/*
 * Turns process-wide foreground and background transitions into explicit broadcasts to
 * SyncBroadcastReceiver, each tagged with the matching SyncTrigger ordinal. Creating an instance
 * registers it with ProcessLifecycleOwner. This happens at once on the main thread, or otherwise
 * through Util.launchInForeground, so events can arrive only after that posted work has run.
 * onStateChanged sends ON_START and ON_STOP to the two private senders and ignores every other
 * event.
 */
package com.dranetec.sdk.service.sync

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.utils.Util

class AppLifecycleObserver(private val context: Context) : LifecycleEventObserver {

    init {
        // Observers must be added on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        } else {
            Util.launchInForeground {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppLifecycleObserver)
            }
        }
    }

    private fun onStart() {
        HTLogger.d(TAG, "Got lifecycle event about transition to foreground")
        // The intent names SyncBroadcastReceiver as its component, and both the action and the
        // extra identify the transition.
        val intent = Intent(context, SyncBroadcastReceiver::class.java)
        intent.apply {
            action = APP_START
            // The trigger travels as an enum ordinal, not a name, so decoding it depends on the
            // order of the SyncTrigger constants.
            putExtra("com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                    SyncTrigger.APP_START.ordinal)
        }
        context.sendBroadcast(intent)
    }

    private fun onStop() {
        HTLogger.d(TAG, "Got lifecycle event about transition to background")
        val intent = Intent(context, SyncBroadcastReceiver::class.java)
        intent.apply {
            action = APP_STOP
            putExtra("com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                    SyncTrigger.APP_STOP.ordinal)
        }
        context.sendBroadcast(intent)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_STOP -> onStop()
            else -> { }
        }
    }

    companion object {

        const val TAG = "AppLifecycleObserver"

        /**
         * These action strings are set on the two transition intents, and each matches the
         * SyncTrigger of the same name.
         */
        const val APP_START = "com.dranetec.sdk.service.sync.APP_START"
        const val APP_STOP = "com.dranetec.sdk.service.sync.APP_STOP"
    }
}
