/*
 * Core turns tracking on/off requests, activity updates and step counts into state machine
 * actions, and passes each effect the machine returns to a matching handler. A collector on
 * sdkServiceState.startTracking sends OnAction or OffAction and starts or stops
 * DraneTecSDKService. handleAction runs every action on a single-thread coroutine scope. It first
 * subscribes to or unsubscribes from activityProvider, then passes the action to coreStateMachine
 * and hands each resulting effect to handleEffect. While subscribed, activity and step callbacks
 * re-enter handleAction with new actions.
 */
package com.dranetec.sdk.core

import android.content.Context

import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.ActivityAction
import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.OffAction
import com.dranetec.coresdk.android.model.OnAction
import com.dranetec.coresdk.android.model.OnStepCounterSensorChangedAction
import com.dranetec.coresdk.android.model.RequestActivityUpdatesEffect
import com.dranetec.coresdk.android.model.SendActivityEffect
import com.dranetec.coresdk.android.model.SendLocationsEffect
import com.dranetec.coresdk.android.model.SendOutageEffect
import com.dranetec.coresdk.android.model.SendResumptionEffect
import com.dranetec.coresdk.android.model.SendStartStatusUpdateEffect
import com.dranetec.coresdk.android.model.SendStopStatusUpdateEffect
import com.dranetec.coresdk.android.model.SetAvailabilityEffect
import com.dranetec.coresdk.android.model.SetLocationManagerSettingsEffect
import com.dranetec.coresdk.android.model.SetTimerEffect
import com.dranetec.coresdk.android.model.SetTimerOverdriveEffect
import com.dranetec.coresdk.android.model.SetTrackingEffect
import com.dranetec.coresdk.android.model.StartTrackingWithResumptionEffect
import com.dranetec.coresdk.android.model.StopTrackingWithOutageEffect
import com.dranetec.sdk.activity.ActivityProvider
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.effects.ActivityHandler
import com.dranetec.sdk.effects.OutageEffectHandler
import com.dranetec.sdk.effects.RequestActivityUpdatesHandler
import com.dranetec.sdk.effects.ResumptionEffectHandler
import com.dranetec.sdk.effects.SendLocationsEffectHandler
import com.dranetec.sdk.effects.SendStartStatusUpdateEffectHandler
import com.dranetec.sdk.effects.SendStopStatusUpdateEffectHandler
import com.dranetec.sdk.effects.SetAvailabilityEffectHandler
import com.dranetec.sdk.effects.SetLocationManagerSettingsHandler
import com.dranetec.sdk.effects.SetTrackingEffectHandler
import com.dranetec.sdk.effects.StartTrackingWithResumptionEffectHandler
import com.dranetec.sdk.effects.StopTrackingWithOutageEffectHandler
import com.dranetec.sdk.effects.TimerEffectsHandler
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.LatestLocationState
import com.dranetec.sdk.service.NoData
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.sensor.LocationSensor
import com.dranetec.sdk.service.timer.TimerManager
import com.dranetec.sdk.utils.Time
import com.dranetec.sdk.utils.Util

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The Core handles DraneTec logic
 * by sending actions to the [CoreStateMachine] and handling the resulting effects
 */
internal class Core(
    context: Context,
    sdkServiceState: SdkServiceState,
    timerManager: TimerManager,
    internal val activityProvider: ActivityProvider,
    locationProvider: LocationSensor,
    internal val batteryDataProvider: BatteryDataProvider,
    eventsQueue: EventsQueue,
    legacyEventsMapper: LegacyEventsMapper,
    internal val coreStateMachine: CoreStateMachine,
    private val activityHandler: ActivityHandler,
    private val requestActivityUpdatesHandler: RequestActivityUpdatesHandler,
    private val resumptionEffectHandler: ResumptionEffectHandler,
    private val sendStartStatusUpdateEffectHandler: SendStartStatusUpdateEffectHandler,
    private val sendStopStatusUpdateEffectHandler: SendStopStatusUpdateEffectHandler,
    private val setAvailabilityEffectHandler: SetAvailabilityEffectHandler,
    private val setTrackingEffectHandler: SetTrackingEffectHandler,
    private val startTrackingWithResumptionEffectHandler: StartTrackingWithResumptionEffectHandler,
    private val stopTrackingWithOutageEffectHandler: StopTrackingWithOutageEffectHandler,
) : SDKCore {

    /**
     * One thread backs every coroutine launched here. Action bodies therefore never run in
     * parallel, and calls into coreStateMachine from different actions never overlap.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * Each handler built in this block takes this Core as an argument, so it is created inside the
     * class rather than injected. This one is also called directly from handleAction when an
     * OffAction arrives.
     */
    internal val setLocationManagerSettingsHandler =
        SetLocationManagerSettingsHandler(locationProvider, batteryDataProvider, this)
    private val timersEffectHandler = TimerEffectsHandler(timerManager, batteryDataProvider, this)
    private val sendLocationsEffectHandler = SendLocationsEffectHandler(
        this,
        sdkServiceState,
        eventsQueue,
        legacyEventsMapper
    )
    private val outageEffectHandler = OutageEffectHandler(this, eventsQueue, legacyEventsMapper)

    /**
     * Holds NoData until updateLatestCoreLocationState sets a value. Being a StateFlow, collectors
     * see only the latest value, and setting a value equal to the current one emits nothing.
     */
    override val latestCoreLocationState: MutableStateFlow<LatestLocationState> =
        MutableStateFlow(NoData)

    /**
     * Kotlin runs property initializers and init blocks in declaration order. scope and the
     * handlers above must stay declared before this block, because the collector can call
     * handleAction, which uses them.
     */
    init {
        Util.launchInForeground {
            // Every emitted value triggers a full on or off pass. true builds an OnAction from the
            // current battery state, timestamp, converted config and the inverse of
            // isFakeLocationProhibited. For example, a prohibited value of true passes false as
            // the last argument.
            sdkServiceState.startTracking.collect { startTracking ->
                if (startTracking) {
                    // handleAction only queues the action, so the service start below may be
                    // requested before the state machine processes OnAction.
                    handleAction(
                        OnAction(
                            batteryDataProvider.currentBatteryState,
                            Time.now().timestamp,
                            sdkServiceState.config.value.json.toSdkJson(),
                            !sdkServiceState.isFakeLocationProhibited.value
                        )
                    )
                    // The lambda sets the intent action to ACTION_START on the request that starts
                    // the service.
                    DraneTecSDKService.start(context) {
                        action = DraneTecSDKService.ACTION_START
                    }
                } else {
                    // The OffAction is queued whether or not the service is running. The state
                    // machine therefore always sees the transition to off.
                    handleAction(OffAction(batteryDataProvider.currentBatteryState, Time.now().timestamp))
                    // Stop is requested only when the service is already running, so an off value
                    // while stopped only updates the state machine.
                    if (DraneTecSDKService.isRunning(context)) {
                        DraneTecSDKService.stop(context) {
                            action = DraneTecSDKService.ACTION_STOP
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the published location state. Observers of latestCoreLocationState get the new
     * value unless it equals the current one.
     */
    fun updateLatestCoreLocationState(state: LatestLocationState) {
        latestCoreLocationState.value = state
    }

    /**
     * Sends action to the [coreStateMachine]
     * and passes resulting effects for further handling
     */
    override fun handleAction(action: Action) {
        // Returns at once, and the work runs later on scope. The callbacks registered below call
        // handleAction again, so each activity or step update becomes a separate queued coroutine
        // instead of being processed inside this one.
        scope.launch {
            // Subscription happens before the state machine sees OnAction, so updates can start
            // arriving as soon as this action is processed. Step updates carry the provider's
            // updatedAt rather than Time.now().
            if (action is OnAction) {
                activityProvider.subscribe(
                    { activity ->
                        handleAction(
                            ActivityAction(batteryDataProvider.currentBatteryState, Time.now().timestamp, activity)
                        )
                    },
                    { steps, updatedAt ->
                        handleAction(
                            OnStepCounterSensorChangedAction(
                                batteryDataProvider.currentBatteryState,
                                updatedAt,
                                steps
                            )
                        )
                    }
                )
            } else if (action is OffAction) {
                // Unsubscribing and notifying the location settings handler both happen before the
                // state machine handles OffAction. Actions already launched on scope still run
                // first.
                activityProvider.unsubscribe()
                // Called with the OffAction itself, separately from any
                // SetLocationManagerSettingsEffect the machine may return.
                setLocationManagerSettingsHandler.onOff(action)
            }
            // Effects run synchronously on this thread in the set's iteration order; an empty set
            // does nothing. handleEffect is a when expression without an else branch, so a new
            // Effect subtype will not compile until a branch is added there.
            coreStateMachine.sendAction(action).forEach { effect -> handleEffect(effect) }
        }
    }

    /**
     * Handles effects generated by [coreStateMachine]
     */
    internal fun handleEffect(effect: Effect) =
        when (effect) {
            is SendLocationsEffect -> sendLocationsEffectHandler.handle(effect)

            is SendOutageEffect -> outageEffectHandler.handle(effect)

            is SendResumptionEffect -> resumptionEffectHandler.handle(effect)

            is SetTimerEffect, is SetTimerOverdriveEffect -> timersEffectHandler.handle(effect)

            is SetLocationManagerSettingsEffect -> setLocationManagerSettingsHandler.handle(effect)

            is RequestActivityUpdatesEffect -> requestActivityUpdatesHandler.handle(effect)

            is SendActivityEffect -> activityHandler.handle(effect)

            is SetTrackingEffect -> setTrackingEffectHandler.handle(effect)

            is SetAvailabilityEffect -> setAvailabilityEffectHandler.handle(effect)

            is StopTrackingWithOutageEffect -> stopTrackingWithOutageEffectHandler.handle(effect)

            is StartTrackingWithResumptionEffect -> startTrackingWithResumptionEffectHandler.handle(
                effect
            )

            is SendStartStatusUpdateEffect -> sendStartStatusUpdateEffectHandler.handle(effect)

            is SendStopStatusUpdateEffect -> sendStopStatusUpdateEffectHandler.handle(effect)
        }
}
