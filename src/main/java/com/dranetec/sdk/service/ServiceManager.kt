/*
 * Runs the health service and the events queue together as a single unit and records whether
 * tracking is active. Starting and stopping both run under one mutex, so they never overlap. A
 * start is skipped when tracking is already active, but a stop always calls both services' stop
 * methods. An AccessDeniedEvent posted on the default EventBus also stops both services, from a
 * background coroutine.
 */
package com.dranetec.sdk.service

import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.networking.AccessDeniedEvent
import com.dranetec.sdk.service.health.HealthService
import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartEvent
import com.dranetec.sdk.service.health.StartTrigger
import com.dranetec.sdk.service.sync.SyncService
import com.dranetec.sdk.service.timer.TimedScheduler
import com.dranetec.sdk.utils.Util
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class ServiceManager(
    config: StateFlow<HTConfig>,
    sdkServiceState: SdkServiceState,
    private val eventsQueue: EventsQueue,
    scheduler: TimedScheduler,
    syncService: SyncService,
    serviceFactory: HTServiceFactory
) {

    /**
     * Written only while lock is held.
     */
    private var isTrackingActive = false
    private val lock = Mutex()
    private val healthService: HealthService = serviceFactory.getHealthService(
        config, sdkServiceState, eventsQueue, scheduler, syncService
    )

    /**
     * Registers this instance so that handleAccessDeniedEvent receives AccessDeniedEvents, and the
     * isRegistered check avoids registering it twice.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun isTrackingActive() = isTrackingActive

    suspend fun onTrackingStart(startEvent: StartEvent) {
        HTLogger.i(TAG, "Starting SDK services")
        lock.withLock {
            if (isTrackingActive()) {
                HTLogger.d(TAG, "Already started. Skipping")
                // withLock is inline, so this return exits onTrackingStart and the lock is still
                // released.
                return
            }
            // The health service starts before the queue. The flag is set only after both calls
            // return, so if either start throws, tracking stays marked inactive.
            with(healthService) {
                startService(startEvent)
            }
            eventsQueue.startService()
            isTrackingActive = true
        }
    }

    /**
     * There is no isTrackingActive check here, so stopping when already stopped still calls both
     * stop methods.
     */
    private suspend fun onTrackingStop(l1Event: L1Event?) = lock.withLock {
        healthService.stopService(l1Event)
        eventsQueue.stopService()
        isTrackingActive = false
    }

    suspend fun onTrackingPaused(l1Event: L1Event?) {
        HTLogger.d(TAG, "onTrackingPaused. Stopping services ")
        onTrackingStop(l1Event)
    }

    @Subscribe
    fun handleAccessDeniedEvent(accessDeniedEvent: AccessDeniedEvent) {
        // The handler cannot suspend, so the stop, which takes the lock, runs in a launched
        // coroutine, and the handler returns before the services have stopped.
        Util.launchInBackground {
            HTLogger.d(TAG, "Received accessDenied events. Stopping services")
            onTrackingStop(
                L1Event(
                    StartTrigger.INIT,
                    "resumption.software",
                    "access.denied"
                )
            )
        }
    }

    companion object {
        private const val TAG = "ServiceManager"
    }
}
