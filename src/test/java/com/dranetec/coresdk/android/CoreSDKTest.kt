/*
 * Feeds one CoreSDK instance a scripted series of actions through handleAction and compares each
 * returned list of effects, in order, with the expected one. The core keeps state between calls,
 * so each assertion depends on the actions before it: a start registration, an OnAction and
 * earlier fixes decide what a later fix, timer tick or push produces. The private helpers build
 * every action with the same battery status and coordinates, so only dates, registrations and the
 * mocked flag vary from step to step.
 */
package com.dranetec.coresdk.android

import com.dranetec.coresdk.android.model.*
import com.dranetec.coresdk.android.model.TrackingChangeSource.PUSH
import com.dranetec.coresdk.android.model.TrackingChangeSource.SDK
import com.dranetec.coresdk.android.model.TrackingChangeType.TRACKING
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Drives the core through CoreSDK.handleAction, as SwiftCore does, and checks the effects in order.
 */
class CoreSDKTest {
    private val battery = BatteryStatus(87, 100, 4000, true, 2, 1, 2)
    /**
     * A registration that is not tracking, dated 0, used as the current state before the first
     * start.
     */
    private val never = TrackingRegistration(false, 0)
    private val unavailable = AvailabilityRegistration(false, 0)

    /**
     * The OS fix is dated 50 before its action, so fix(1200) carries 1150 as its own time, which
     * reappears in the expected Location.
     */
    private fun fix(date: Long, mocked: Boolean = false) =
        LocationAction(battery, date, OSLocation(52.5, 13.25, 4.5, date - 50, 34.5, 90f, 1.5f, mocked))

    private fun intent(date: Long, current: TrackingRegistration, change: IntentChange) =
        IntentChangedAction(battery, date, IntentAction(current, unavailable, change))

    /**
     * An activity reading dated like its action; the first one while tracking is sent as a "stop"
     * activity.
     */
    private fun still(date: Long) = ActivityAction(battery, date, OSActivity(date, 0, 0, 0, 0, 90, 0, 5, 0))

    @Test
    fun trackingJob() {
        val core = CoreSDK(LogLevel.Error)
        val started = TrackingRegistration(true, 1000)
        // The first SDK start sets the registration and starts tracking with a resumption marked
        // SDK and TRACKING.
        assertEquals(
            listOf(SetTrackingEffect(started), StartTrackingWithResumptionEffect(1000, SDK, TRACKING)),
            core.handleAction(intent(1000, never, SdkTrackingIntentChange(started)))
        )
        // Starting again changes only the registration's date.
        assertEquals(
            listOf(SetTrackingEffect(started.copy(date = 1001))),
            core.handleAction(intent(1001, started, SdkTrackingIntentChange(started.copy(date = 1001))))
        )
        // A config interval of 5.0 gives location manager settings of 5_000, while an empty
        // config, as in outageRules, gives 10_000.
        val config = JsonObject(mapOf("tracking_interval_activity_moving" to JsonNumber(5.0)))
        assertEquals(
            listOf(
                SendStartStatusUpdateEffect(1100), SetLocationManagerSettingsEffect(5_000u),
                RequestActivityUpdatesEffect(10_000u), SetTimerEffect(TimerOn(30_000u))
            ),
            core.handleAction(OnAction(battery, 1100, config, false))
        )
        // A step count produces no effect of its own, but its 42 is carried as 42u in the next
        // sent location.
        assertEquals(emptyList<Effect>(), core.handleAction(OnStepCounterSensorChangedAction(battery, 1150, 42f)))
        // The expected Location shows the fix converted: 52.5 and 13.25 scaled by a million, 4.5,
        // 34.5, 90 and 1.5 by a hundred, with the action date 1200 and the fix's own 1150.
        assertEquals(
            listOf(SendLocationsEffect(listOf(Location(
                52_500_000, 13_250_000, 1200, 1150, 450u, 3450, 9000u, 150u, 870u, "charging", false, 42u
            )))),
            core.handleAction(fix(1200))
        )
        assertEquals(listOf(SendActivityEffect(Activity("stop", 1250, null))), core.handleAction(still(1250)))
        // A second still reading right after the first sends nothing.
        assertEquals(emptyList<Effect>(), core.handleAction(still(1260)))
        // An older registration from a push is ignored; a newer one stops tracking.
        assertEquals(
            emptyList<Effect>(),
            core.handleAction(intent(1290, started, PushTrackingIntentChange(TrackingRegistration(false, 900))))
        )
        // Dated 1300, after the current registration's 1000, so this push wins and stops tracking
        // as a PUSH outage.
        val stopped = TrackingRegistration(false, 1300)
        val available = AvailabilityRegistration(true, 1300)
        assertEquals(
            listOf(
                SetTrackingEffect(stopped), StopTrackingWithOutageEffect(1300, PUSH, TRACKING),
                SetAvailabilityEffect(available)
            ),
            core.handleAction(intent(1300, started, PushTrackingAvailabilityIntentChange(stopped, available)))
        )
        // Turning off clears the timer before sending the stop status.
        assertEquals(
            listOf(SetTimerEffect(TimerOff), SendStopStatusUpdateEffect(1400)),
            core.handleAction(OffAction(battery, 1400))
        )
        // Once off, fixes are no longer sent.
        assertEquals(emptyList<Effect>(), core.handleAction(fix(1500)))
    }

    @Test
    fun outageRules() {
        val core = CoreSDK(LogLevel.Error)
        // The period timer, expected to be re-armed at 30_000 after the OnAction and after every
        // timer tick below.
        val timer = SetTimerEffect(TimerOn(30_000u))
        // An empty config still turns on, with location settings of 10_000.
        assertEquals(
            listOf(
                SendStartStatusUpdateEffect(0), SetLocationManagerSettingsEffect(10_000u),
                RequestActivityUpdatesEffect(10_000u), timer
            ),
            core.handleAction(OnAction(battery, 0, JsonObject(emptyMap()), false))
        )
        // A mocked fix while mocks are not allowed is an outage, once, and is not sent.
        assertEquals(listOf(SendOutageEffect(Outage.MOCKED)), core.handleAction(fix(1_000, mocked = true)))
        assertEquals(emptyList<Effect>(), core.handleAction(fix(2_000, mocked = true)))
        // The timer fires with no good fix, but an outage is already on.
        assertEquals(listOf(timer), core.handleAction(TimerAction(battery, 30_000)))
        // The first good fix ends the outage: a resumption at its date, then the fix itself, and
        // nothing else.
        val resumed = core.handleAction(fix(31_000))
        assertEquals(SendResumptionEffect(31_000), resumed[0])
        assertEquals(listOf(31_000L), (resumed[1] as SendLocationsEffect).locations.map { it.recordedAt })
        assertEquals(2, resumed.size)
        // A fix came within the period; then none in the next one.
        assertEquals(listOf(timer), core.handleAction(TimerAction(battery, 60_000)))
        // No fix came between 60_000 and 90_000, so this tick reports a LOCATION outage before
        // re-arming.
        assertEquals(listOf(SendOutageEffect(Outage.LOCATION), timer), core.handleAction(TimerAction(battery, 90_000)))
        // The outage from 90_000 is still on, so it is not reported again.
        assertEquals(listOf(timer), core.handleAction(TimerAction(battery, 120_000)))
        // Once mocks are allowed, a mocked fix is sent and ends the outage.
        assertEquals(emptyList<Effect>(), core.handleAction(AllowMockLocationChangedAction(battery, 121_000, true)))
        val mocked = core.handleAction(fix(122_000, mocked = true))
        assertEquals(SendResumptionEffect(122_000), mocked[0])
        // The sent location keeps its mocked flag.
        assertEquals(listOf(true), (mocked[1] as SendLocationsEffect).locations.map { it.isFromMockProvider })
    }
}
