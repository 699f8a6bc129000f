/*
 * Queues sync triggers and runs them one at a time. The public executeSync appends to a concurrent
 * deque and schedules the private executeSync, which takes an atomic flag so at most one step runs
 * at once. Each polled trigger gets a step from the factory, executed inside
 * Util.launchInForeground. On FAILURE or NO_CONNECTION the trigger returns to the head of the
 * deque, and NO_CONNECTION waits for connectivity before trying again. Any other result drains the
 * remaining triggers by calling executeSync again.
 */
package com.dranetec.sdk.service.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.timer.TimedScheduler
import com.dranetec.sdk.utils.Util

import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

internal class SyncBroker(
    private val context: Context,
    private val timedScheduler: TimedScheduler,
    private val taskFactory: DeviceSyncStepFactory
) : BroadcastReceiver(), SyncService {

    /**
     * A deque lets a failed trigger go back to the front, ahead of triggers queued later.
     */
    private val tasks: Deque<SyncTrigger> = ConcurrentLinkedDeque()
    /**
     * Set by compareAndSet when a run starts, and cleared when the deque is empty or after a step
     * finishes.
     */
    private var requestInProgress: AtomicBoolean = AtomicBoolean(false)

    override fun executeSync(trigger: SyncTrigger) {
        HTLogger.d(TAG, "executing sync for trigger $trigger")
        tasks.addLast(trigger)
        // With a delay of 0 the drain runs as soon as the scheduler allows, off the caller's path.
        timedScheduler.schedule({
            executeSync()
        }, 0, TimedScheduler.TaskType.SYNC_SERVICE_SYNCHRONIZATION)
    }

    private fun executeSync() {
        HTLogger.v(TAG, "executeSync")
        val acquired = requestInProgress.compareAndSet(false, true)
        // While another run holds the flag, the newly queued trigger stays in the deque, and that
        // run's drain loop picks it up after a non-failing result.
        if (!acquired) {
            return
        }
        val trigger = tasks.poll()
        if (trigger != null) {
            Util.launchInForeground {
                val step = taskFactory.create(trigger)
                val result = step.execute()
                // The flag is cleared before the next decision so the recursive call below, or a
                // reconnect handler, can acquire it again.
                requestInProgress.set(false)
                if (result in listOf(
                        DeviceStateSyncResult.FAILURE,
                        DeviceStateSyncResult.NO_CONNECTION
                    )
                ) {
                    // addFirst keeps the retried trigger ahead of any triggers added meanwhile.
                    tasks.addFirst(trigger)
                    if (result == DeviceStateSyncResult.FAILURE) {
                        scheduleWithStandardRetryStrategy()
                    } else {
                        scheduleRetryOnReconnect()
                    }
                } else {
                    if (tasks.isNotEmpty()) {
                        executeSync()
                    }
                }
            }
        } else {
            //no more triggers to sync
            requestInProgress.set(false)
        }
    }

    private fun scheduleWithStandardRetryStrategy() {
    }

    private fun scheduleRetryOnReconnect() {
        HTLogger.d(TAG, "Scheduling retry on reconnect")
        // Below API 22 the broker registers itself for CONNECTIVITY_ACTION and resumes in
        // onReceive; otherwise it requests a callback for a network with internet capability.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.run {
                registerReceiver(this@SyncBroker, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        } else {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager.registerNetworkCallback(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        HTLogger.d(TAG, "onAvailable")
                        executeSync()
                        // The callback unregisters itself after the first available network, so
                        // later network changes don't start more runs.
                        connectivityManager.unregisterNetworkCallback(this)
                    }
                })
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        HTLogger.d(TAG, "Received connectivity broadcast with extras ${intent?.extras}")
        // A missing intent or missing extras counts as connected; only an explicit
        // noConnectivity=true keeps waiting, with the receiver still registered.
        if (intent == null || intent.extras == null || !intent.extras!!.getBoolean("noConnectivity")) {
            //connection exists
            HTLogger.v(TAG, "Network connection was restored.")
            executeSync()
            context?.unregisterReceiver(this)
        } else {
            HTLogger.v(TAG, "Network connection wasn't restored yet")
        }
    }

    companion object {
        const val TAG = "SyncService"
    }
}
