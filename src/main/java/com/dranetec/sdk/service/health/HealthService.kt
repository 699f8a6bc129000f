/*
 * Drives health reporting for the SDK. startService marks the session started, queues an optional
 * start health event, registers with the default EventBus and starts a sync loop that reschedules
 * itself. stopService queues an optional stop event, unregisters and cancels the HEALTHCHECK
 * tasks. From construction on, two background collectors forward SDK state commands and restart
 * events to the events queue. While tracking, sticky OS shutdown and generic health events become
 * health events and are then removed. isServiceRunning is the shared flag that blocks repeated
 * starts and ends the loop.
 */
package com.dranetec.sdk.service.health

import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.eventbus.LocationAvailabilityChangedEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.models.extensions.getValueOrDefault
import com.dranetec.sdk.permissions.GeneralSDKStateChangeCommandWithL1Event
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.recievers.GenericHealthEvent
import com.dranetec.sdk.service.recievers.OsShutdownEvent
import com.dranetec.sdk.service.sync.SyncService
import com.dranetec.sdk.service.sync.SyncTrigger
import com.dranetec.sdk.service.timer.TimedScheduler
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.Util
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class HealthService(
    private val mConfig: StateFlow<HTConfig>,
    val eventsQueue: EventsQueue,
    private val sdkState: SdkServiceState,
    private val scheduler: TimedScheduler,
    private val syncService: SyncService
) {

    /**
     * True from startService until stopService. scheduleSync reads it, so once a stop clears it no
     * further sync steps are scheduled.
     */
    private var isServiceRunning: Boolean = false

    val eventFactory: EventFactory = Injector.eventFactory

    init {
        // The collectors start at construction, so state commands and restart events are forwarded
        // even before startService is called or after stopService.
        subscribeToSDKStateChangeCommands()
    }

    /**
     * Sends the L1 start event, if any, and schedules the periodic sync.
     */
    fun startService(startEvent: StartEvent) {
        // A repeated start returns here without re-sending the start event or starting a second
        // sync loop.
        if (isServiceRunning) {
            HtLog.v(
                "startService called, but service is already running",
                Tags(javaClass)
            )
            return
        } else {
            HtLog.v(
                "started health service with $startEvent",
                Tags(javaClass)
            )
        }
        // Register for service events
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registering delivers any pending sticky shutdown or health events to the subscribers
            // below at once. The isRegistered check avoids a second registration, which EventBus
            // rejects.
            EventBus.getDefault().register(this)
        }
        // The session start time returned here stamps the start event, so the event carries the
        // session start rather than the time it is queued.
        val eventInitTime = sdkState.setSessionStarted()
        startEvent.l1Event?.let {
            eventsQueue.sendEvents(
                listOf(
                    eventFactory.getHealthEventForTime(
                        it.eventName,
                        it.hint,
                        eventInitTime
                    )
                )
            )
        }
        isServiceRunning = true
        // A delay of 0 runs the first step at once, and each step schedules the next. This call
        // must follow setting the flag, because scheduleSync returns while it is false.
        scheduleSync(delay = 0)
    }

    private fun subscribeToSDKStateChangeCommands() {
        HTLogger.d(TAG, "Subscribed to L1Events")
        Util.launchInBackground {
            sdkState.getGeneralSDKStateChangeCommands().collect { commands ->
                HTLogger.d(
                    TAG,
                    "L1Events to send: ${commands.joinToString(", ")}"
                )
                // Only commands carrying an L1 event produce health events. Others map to null and
                // are dropped, so a batch without any may send an empty list.
                eventsQueue.sendEvents(commands.mapNotNull {
                    when (it) {
                        is GeneralSDKStateChangeCommandWithL1Event -> eventFactory.getHealthEvent(it.l1Event)
                        else -> null
                    }
                })
            }
        }
        Util.launchInBackground {
            sdkState.getRestartEvent().collect { healthEvents ->
                HTLogger.d(
                    TAG,
                    "L1 kill event to send: ${healthEvents}"
                )
                eventsQueue.sendEvents(healthEvents)
            }
        }
    }

    private val syncStepTrigger = Runnable {
        val syncTrigger = if (sdkState.isLowBattery()) {
            SyncTrigger.PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
        } else {
            SyncTrigger.PERIODIC_WHILE_TRACKING
        }
        HTLogger.d(TAG, "Kicking off sync step for trigger $syncTrigger")
        syncService.executeSync(syncTrigger)
        val interval = if (sdkState.isLowBattery()) {
            mConfig.value.syncConfig.syncWhileTrackingIntervalOnLowBattery
        } else {
            mConfig.value.syncConfig.syncWhileTrackingInterval
        }
        // The config interval is in seconds. For example, 60 becomes a 60000 ms delay, and the
        // low-battery interval is used while the battery is low.
        scheduleSync(delay = TimeUnit.SECONDS.toMillis(interval))
    }

    /**
     * Schedules the next sync step, unless stopService has run, also while a step was running.
     */
    @Synchronized
    private fun scheduleSync(delay: Long) {
        // This check stops a step that finishes after stopService from re-arming the loop. Both
        // methods are synchronized, so the check cannot interleave with a stop.
        if (!isServiceRunning) return
        HTLogger.d(
            TAG,
            "Scheduling sync with delay $delay"
        )
        scheduler.schedule(syncStepTrigger, delay, TimedScheduler.TaskType.HEALTHCHECK)
    }

    /**
     * Sends the stop event, if any, unregisters from events and cancels the scheduled sync.
     */
    @Synchronized
    fun stopService(l1Event: L1Event?) {
        HTLogger.i(TAG, "stopping health service")

        if (isServiceRunning) {
            l1Event?.let {
                eventsQueue.sendEvents(
                    listOf(
                        eventFactory.getHealthEvent(
                            "outage.stopped",
                            it.hint
                        )
                    )
                )
            }
            isServiceRunning = false
            EventBus.getDefault().unregister(this)
        }
        // Runs even when the service was not running, clearing any leftover HEALTHCHECK tasks.
        scheduler.cancelAll(TimedScheduler.TaskType.HEALTHCHECK)
    }

    /**
     * Reports an outage if the OS shut down while tracking.
     */
    @Subscribe(
        sticky = true
    )
    fun onOsShutdownEvent(osShutdownEvent: OsShutdownEvent) {
        HTLogger.d(
            TAG,
            "Received bootEvent event in health service : ${osShutdownEvent.eventType}"
        )
        // When not tracking, the method returns before removeStickyEvent, so the sticky event
        // stays stored and is redelivered on the next registration.
        if (!sdkState.isTracking().getValueOrDefault().tracking) {
            return
        }
        eventsQueue.sendEvents(
            listOf(
                eventFactory.getHealthEvent(
                    "outage.software",
                    "sdk.killed.by_os_reboot"
                )
            )
        )
        EventBus.getDefault().removeStickyEvent(osShutdownEvent)
    }

    /**
     * Sends a status update for generic health events while tracking.
     */
    @Subscribe(
        sticky = true
    )
    fun onOtherHealthChangeEvent(event: GenericHealthEvent) {
        HTLogger.d(
            TAG,
            "Received other health change event in health service :${event.eventType}"
        )
        if (!sdkState.isTracking().getValueOrDefault().tracking) {
            return
        }
        // Event types without a hint in HINT_FOR_ACTIONS send nothing but are still removed from
        // the sticky store below.
        HealthData.HINT_FOR_ACTIONS[event.eventType]?.also {
            eventsQueue.sendEvents(
                listOf(
                    eventFactory.getHealthEvent(
                        "status.update", it
                    )
                )
            )
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Logs changes of L0 location availability.
     */
    @Subscribe
    fun onLocationUpdateDelay(event: LocationAvailabilityChangedEvent) {
        // Only logs; no health event is sent for location availability changes.
        if (event.isAvailable) {
            HTLogger.d(
                TAG,
                "L0 location available on ${event.changedTime}"
            )
        } else {
            HTLogger.d(
                TAG,
                "L0 location unavailable on ${event.changedTime}"
            )
        }
    }

    companion object {
        private const val TAG = "HealthService"
    }
}
