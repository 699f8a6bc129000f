/*
 * Owns the SDK's dynamically registered receivers and bridges the app process lifecycle to the
 * EventBus. registerReceivers registers the three receivers with the held context and adds this
 * object as a ProcessLifecycleOwner observer, and unregisterReceivers reverses both steps. While
 * observing, process ON_START and ON_STOP become VisibilityTransitionEvent(true) and
 * VisibilityTransitionEvent(false). No registration flag is kept here, so callers should pair the
 * two calls.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.sync.SyncBroadcastReceiver
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.Util

import org.greenrobot.eventbus.EventBus

/**
 * Registers and unregisters the SDK's dynamic BroadcastReceivers
 * and observes the process lifecycle for visibility transitions.
 */

internal class RegistrationManager(private val mContext: Context) : LifecycleEventObserver {

    companion object {
        private const val TAG = "RegistrationManager"
    }

    private val mBootReceiver = BootEventReceiver()
    private val mConfigurationUpdatesReceiver = HTOtherHealthEventsReceiver()
    private val mSyncBroadcastReceiver = SyncBroadcastReceiver()

    fun registerReceivers() {
        HTLogger.i(TAG, "Registering dynamic receivers")
        with(StaticUtilsAdapter.sInstance) {
            mContext.registerReceiver(mBootReceiver, mBootReceiver.getIntentFilter())
            mContext.registerReceiver(mConfigurationUpdatesReceiver, mConfigurationUpdatesReceiver.getIntentFilter())
            mContext.registerReceiver(mSyncBroadcastReceiver, mSyncBroadcastReceiver.getIntentFilter())
        }

        // androidx Lifecycle expects observers to be added and removed on the main thread, and
        // here that change is made inside Util.launchInForeground rather than directly on the
        // calling thread.
        Util.launchInForeground {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            lifecycle.addObserver(this@RegistrationManager)
        }
    }

    fun unregisterReceivers() {
        HTLogger.i(TAG, "Unregistering dynamic receivers")
        listOfNotNull(
            mBootReceiver,
            mConfigurationUpdatesReceiver,
            mSyncBroadcastReceiver
        ).onEach { receiver ->
            try {
                // Each receiver is unregistered separately and failures are only logged, so one
                // receiver that was never registered does not stop the others from being removed.
                mContext.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                HTLogger.w(TAG, "Cannot unregister receiver ${receiver::class.java.simpleName}", t)
            }
        }
        Util.launchInForeground {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            lifecycle.removeObserver(this@RegistrationManager)
        }
    }

    private fun onStartEvent() {
        HTLogger.d(TAG, "Got lifecycle event about transition to foreground")
        EventBus.getDefault().post(VisibilityTransitionEvent(true))
    }

    private fun onStopEvent() {
        HTLogger.d(TAG, "Got lifecycle event about transition to background")
        EventBus.getDefault().post(VisibilityTransitionEvent(false))
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP, after a
     * short delay, when the last one stops. Other events carry no visibility change.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_START -> onStartEvent()
            Lifecycle.Event.ON_STOP -> onStopEvent()
            else -> {
                // ignore
            }
        }
    }
}
