/*
 * Runs one tracking session at a time as a state machine. handleAction decodes an action with
 * actionParser, effectsOf updates the fields below and picks effects, and listOfEffectsParser
 * encodes them as the reply. An OnAction starts a session and asks for a timer. After that, good
 * fixes, mock fixes and timer firings decide when an outage is sent and when a resumption follows.
 * Intent changes keep the newest tracking and availability registrations, and activity updates
 * send only changes.
 */
package com.dranetec.coresdk.android.swiftnative

import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.Activity
import com.dranetec.coresdk.android.model.ActivityAction
import com.dranetec.coresdk.android.model.AllowMockLocationChangedAction
import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.BatteryStatus
import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.EnteredForegroundAction
import com.dranetec.coresdk.android.model.IntentAction
import com.dranetec.coresdk.android.model.IntentChangedAction
import com.dranetec.coresdk.android.model.Json
import com.dranetec.coresdk.android.model.JsonNull
import com.dranetec.coresdk.android.model.JsonNumber
import com.dranetec.coresdk.android.model.JsonObject
import com.dranetec.coresdk.android.model.Location
import com.dranetec.coresdk.android.model.LocationAction
import com.dranetec.coresdk.android.model.OSActivity
import com.dranetec.coresdk.android.model.OSLocation
import com.dranetec.coresdk.android.model.OffAction
import com.dranetec.coresdk.android.model.OnAction
import com.dranetec.coresdk.android.model.OnStepCounterSensorChangedAction
import com.dranetec.coresdk.android.model.Outage
import com.dranetec.coresdk.android.model.PushAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingIntentChange
import com.dranetec.coresdk.android.model.RequestActivityUpdatesEffect
import com.dranetec.coresdk.android.model.SdkAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SdkTrackingIntentChange
import com.dranetec.coresdk.android.model.SendActivityEffect
import com.dranetec.coresdk.android.model.SendLocationsEffect
import com.dranetec.coresdk.android.model.SendOutageEffect
import com.dranetec.coresdk.android.model.SendResumptionEffect
import com.dranetec.coresdk.android.model.SendStartStatusUpdateEffect
import com.dranetec.coresdk.android.model.SendStopStatusUpdateEffect
import com.dranetec.coresdk.android.model.SetAvailabilityEffect
import com.dranetec.coresdk.android.model.SetLocationManagerSettingsEffect
import com.dranetec.coresdk.android.model.SetTimerEffect
import com.dranetec.coresdk.android.model.SetTrackingEffect
import com.dranetec.coresdk.android.model.SettingsAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingIntentChange
import com.dranetec.coresdk.android.model.StartTrackingWithResumptionEffect
import com.dranetec.coresdk.android.model.StopTrackingWithOutageEffect
import com.dranetec.coresdk.android.model.TimerAction
import com.dranetec.coresdk.android.model.TimerOff
import com.dranetec.coresdk.android.model.TimerOn
import com.dranetec.coresdk.android.model.TimerOverdriveAction
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType
import com.dranetec.coresdk.android.model.TrackingRegistration
import com.dranetec.coresdk.android.model.UpdateConfigAction
import com.dranetec.coresdk.android.model.parser.ActionParser
import com.dranetec.coresdk.android.model.parser.ListParser
import kotlin.math.roundToInt

/**
 * The core state machine, in Kotlin. It decodes each action with the parsers CoreSDK hands over,
 * keeps the state of the tracking session and answers with the effects, encoded as a list.
 */
class SwiftCoreSDK {
    /**
     * Must be assigned before the first handleAction, or the access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var actionParser: ActionParser
    /**
     * Encodes the effect list that handleAction returns, and the same assignment rule holds.
     */
    internal lateinit var listOfEffectsParser: ListParser<Effect>

    /**
     * Null until an intent change is accepted; until then each change is compared with the
     * registration its action carries.
     */
    private var tracking: TrackingRegistration? = null
    private var availability: AvailabilityRegistration? = null
    /**
     * True from an OnAction to the next OffAction; while it is false, location, timer and off
     * actions do nothing.
     */
    private var on = false
    /**
     * Stays JsonNull until an OnAction or UpdateConfigAction sets it, so configSeconds gives the
     * defaults before then.
     */
    private var config: Json = JsonNull
    /**
     * Set by OnAction and AllowMockLocationChangedAction; while it is false, fixes from a mock
     * provider start a MOCKED outage instead of being sent.
     */
    private var allowMockLocation = false
    private var batteryStatus: BatteryStatus? = null
    private var steps = 0u
    /**
     * Last activity name sent; it is null after OnAction, so the next activity is always sent.
     */
    private var activity: String? = null
    /**
     * The one open outage, or null; a good fix clears it and sends a resumption.
     */
    private var outage: Outage? = null
    // Dates of the last good fix and of the last SetTimerEffect; a timer that fires with no fix
    // after it was set means an outage.
    private var lastFixAt = Long.MIN_VALUE
    private var timerSetAt = Long.MIN_VALUE

    /**
     * This core writes no log of its own, so the level is not kept.
     */
    fun initialize(logLevel: Int) {
    }

    /**
     * Undecodable bytes give null, which CoreSDK reads as no effects.
     */
    fun handleAction(action: ByteArray): ByteArray? =
        actionParser.deserialize(action).first?.let { listOfEffectsParser.serialize(effectsOf(it)) }

    /**
     * Intent, activity, mock, step and config actions act whatever the value of on; location,
     * timer and off actions need on.
     */
    private fun effectsOf(action: Action): List<Effect> {
        // Kept from every action for toLocation. Level 57 of scale 100 gives 57 × 1000 / 100 = 570
        // tenths of a percent, and a scale of 0 or no status gives 0.
        batteryStatus = action.batteryStatus
        return when (action) {
            is IntentChangedAction -> onIntentChanged(action.date, action.intentAction)
            is OnAction -> {
                // Starting clears the last session: no activity, no outage and no fix. The timer
                // is counted from the start date, so a first firing with no fix yet raises a
                // LOCATION outage.
                on = true
                config = action.config
                allowMockLocation = action.allowMockLocation
                activity = null
                outage = null
                lastFixAt = Long.MIN_VALUE
                timerSetAt = action.date
                // Settings are read from config in seconds and sent in milliseconds. With no
                // config the interval is 10 × 1000 = 10000 ms and the timer 30 × 1000 = 30000 ms.
                listOf(
                    SendStartStatusUpdateEffect(action.date),
                    SetLocationManagerSettingsEffect(configSeconds(INTERVAL_KEY, DEFAULT_INTERVAL) * 1000u),
                    RequestActivityUpdatesEffect(DETECTION_INTERVAL_MS),
                    SetTimerEffect(TimerOn(configSeconds(TIMEOUT_KEY, DEFAULT_TIMEOUT) * 1000u))
                )
            }
            is OffAction -> if (on) {
                // A repeated OffAction finds on false and returns no effects, so the stop update
                // is sent once per session.
                on = false
                listOf(SetTimerEffect(TimerOff), SendStopStatusUpdateEffect(action.date))
            } else emptyList()
            is LocationAction -> if (on) onLocation(action.date, action.osLocation) else emptyList()
            is TimerAction -> if (on) onTimer(action.date) else emptyList()
            is ActivityAction -> onActivity(action.osActivity)
            is AllowMockLocationChangedAction -> {
                allowMockLocation = action.allowMockLocation
                emptyList()
            }
            is OnStepCounterSensorChangedAction -> {
                steps = action.stepCounterValue.toUInt()
                emptyList()
            }
            is UpdateConfigAction -> {
                config = action.config
                emptyList()
            }
            // Only the battery status that every action carries is kept from these.
            is EnteredForegroundAction, is TimerOverdriveAction -> emptyList()
        }
    }

    /**
     * A registration that differs from the current one and is not older than it replaces it. The
     * current one is the core's own, or the one the action carries until the core has one.
     */
    private fun onIntentChanged(date: Long, intentAction: IntentAction): List<Effect> {
        val effects = ArrayList<Effect>()
        // Each change kind gives its source and the registrations it carries; a kind that carries
        // only one leaves the other null, so that one is skipped below.
        val (source, newTracking, newAvailability) = when (val change = intentAction.intentChange) {
            is SdkTrackingIntentChange -> Triple(TrackingChangeSource.SDK, change.trackingRegistration, null)
            is SdkAvailabilityIntentChange -> Triple(TrackingChangeSource.SDK, null, change.availabilityRegistration)
            is PushTrackingIntentChange -> Triple(TrackingChangeSource.PUSH, change.trackingRegistration, null)
            is PushAvailabilityIntentChange -> Triple(TrackingChangeSource.PUSH, null, change.availabilityRegistration)
            is PushTrackingAvailabilityIntentChange ->
                Triple(TrackingChangeSource.PUSH, change.trackingRegistration, change.availabilityRegistration)
            is SettingsTrackingIntentChange -> Triple(TrackingChangeSource.SETTINGS, change.trackingRegistration, null)
            is SettingsAvailabilityIntentChange -> Triple(TrackingChangeSource.SETTINGS, null, change.availabilityRegistration)
            is SettingsTrackingAvailabilityIntentChange ->
                Triple(TrackingChangeSource.SETTINGS, change.trackingRegistration, change.availabilityRegistration)
        }
        val currentTracking = tracking ?: intentAction.currentTracking
        // An equal registration is ignored and a strictly older one is refused, but an equal date
        // still replaces. For example, with the current one dated 100, a different one dated 100
        // or 120 is taken and one dated 90 is not.
        if (newTracking != null && newTracking != currentTracking && newTracking.date >= currentTracking.date) {
            tracking = newTracking
            effects.add(SetTrackingEffect(newTracking))
            // Start or stop is sent only when the tracking flag flips, stamped with the action's
            // date and the change's source; a change in other fields sends only SetTrackingEffect.
            if (newTracking.tracking != currentTracking.tracking) effects.add(
                if (newTracking.tracking) StartTrackingWithResumptionEffect(date, source, TrackingChangeType.TRACKING)
                else StopTrackingWithOutageEffect(date, source, TrackingChangeType.TRACKING)
            )
        }
        val currentAvailability = availability ?: intentAction.currentAvailability
        if (newAvailability != null && newAvailability != currentAvailability
            && newAvailability.date >= currentAvailability.date) {
            availability = newAvailability
            effects.add(SetAvailabilityEffect(newAvailability))
        }
        return effects
    }

    /**
     * A mocked fix that is not allowed starts a MOCKED outage and is not sent. The first good fix
     * after any outage also sends a resumption.
     */
    private fun onLocation(date: Long, fix: OSLocation): List<Effect> {
        // Mock fixes never update lastFixAt, so a later timer firing sees no fix, but the open
        // MOCKED outage prevents a second, LOCATION outage.
        if (fix.isFromMockProvider && !allowMockLocation) {
            // Only one outage is sent per streak of mock fixes; a LOCATION outage already open is
            // replaced by MOCKED and reported.
            if (outage == Outage.MOCKED) return emptyList()
            outage = Outage.MOCKED
            return listOf(SendOutageEffect(Outage.MOCKED))
        }
        lastFixAt = date
        val locations = SendLocationsEffect(listOf(fix.toLocation(date)))
        // The resumption goes before the locations, and clearing outage sends it only once per
        // outage.
        return if (outage != null) listOf(SendResumptionEffect(date), locations).also { outage = null }
        else listOf(locations)
    }

    /**
     * The timer is set again each time it fires, so a fix missing for any whole period is an
     * outage.
     */
    private fun onTimer(date: Long): List<Effect> {
        // The re-arm reads the current config, so an UpdateConfigAction changes the timeout from
        // the next firing on.
        val timer = SetTimerEffect(TimerOn(configSeconds(TIMEOUT_KEY, DEFAULT_TIMEOUT) * 1000u))
        // True when no good fix came since the timer was last set; a fix dated exactly at that
        // time counts. Example: timer set at 1000, fix at 5000 and firing at 31000 gives no
        // outage. The next firing at 61000 with no new fix gives 5000 < 31000, so a LOCATION
        // outage.
        val noFix = lastFixAt < timerSetAt
        // Must be read into noFix before this update, which starts the next period.
        timerSetAt = date
        // An open outage of either kind is not reported again, but the timer is still re-armed.
        if (!noFix || outage != null) return listOf(timer)
        outage = Outage.LOCATION
        return listOf(SendOutageEffect(Outage.LOCATION), timer)
    }

    /**
     * The most confident kind names the activity, in the names the SDK's ActivityType uses. Only a
     * change is sent.
     */
    private fun onActivity(osActivity: OSActivity): List<Effect> {
        val value = with(osActivity) {
            // maxBy keeps the first of equal confidences, so ties go to the earlier entry, such as
            // drive over walk. Walking and on-foot both count as walk. For example, walking 40, on
            // foot 60 and still 30 give walk.
            listOf(
                "drive" to inVehicleConfidence, "cycle" to onBicycleConfidence, "run" to runningConfidence,
                "walk" to walkingConfidence, "walk" to onFootConfidence, "stop" to stillConfidence,
                "unknown" to maxOf(tiltingConfidence, unknownConfidence)
            ).maxBy { it.second }.first
        }
        // A repeat is dropped; the first reading after OnAction always differs from null.
        if (value == activity) return emptyList()
        activity = value
        return listOf(SendActivityEffect(Activity(value, osActivity.time, null)))
    }

    /**
     * A config that is not an object, a missing key or a non-number value each give the default;
     * for example, {"gps_waiting_timeout": 45} gives 45.
     */
    private fun configSeconds(key: String, default: UInt): UInt =
        ((config as? JsonObject)?.properties?.get(key) as? JsonNumber)?.number?.toUInt() ?: default

    /**
     * Units as the SDK reads them: coordinates in millionths of a degree, accuracy, altitude,
     * bearing and speed in hundredths, the battery in tenths of a percent.
     */
    private fun OSLocation.toLocation(date: Long) = Location(
        latitude = (latitude * 1_000_000).roundToInt(),
        longitude = (longitude * 1_000_000).roundToInt(),
        recordedAt = date,
        osRecordedAt = time,
        accuracy = (accuracy * 100).roundToInt().toUInt(),
        altitude = (altitude * 100).roundToInt(),
        bearing = (bearing * 100).roundToInt().toUShort(),
        speed = (speed * 100).roundToInt().toUShort(),
        batteryPercent = batteryStatus?.takeIf { it.scale > 0 }?.let { it.level * 1000 / it.scale }?.toUShort() ?: 0u,
        batteryStatus = when (batteryStatus?.status) {
            // Status is that of the battery on the latest action; no battery status or any other
            // value gives an empty string.
            BATTERY_STATUS_CHARGING -> "charging"
            BATTERY_STATUS_DISCHARGING, BATTERY_STATUS_NOT_CHARGING -> "discharging"
            BATTERY_STATUS_FULL -> "full"
            else -> ""
        },
        isFromMockProvider = isFromMockProvider,
        steps = steps,
    )

    companion object {
        // Config keys and defaults, in seconds, as the SDK's LocationConfig names them.
        private const val INTERVAL_KEY = "tracking_interval_activity_moving"
        private const val TIMEOUT_KEY = "gps_waiting_timeout"
        private const val DEFAULT_INTERVAL = 10u
        private const val DEFAULT_TIMEOUT = 30u
        private const val DETECTION_INTERVAL_MS = 10_000u

        // android.os.BatteryManager status values
        private const val BATTERY_STATUS_CHARGING = 2
        private const val BATTERY_STATUS_DISCHARGING = 3
        private const val BATTERY_STATUS_NOT_CHARGING = 4
        private const val BATTERY_STATUS_FULL = 5
    }
}
