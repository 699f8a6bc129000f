/*
 * Checks that every Action and Effect survives serialize then deserialize through the parsers held
 * by a real CoreSDK, and pins the error behaviour on bad input. The parsers are read from private
 * fields by reflection. Fixture values mix negatives, zero, extremes, empty strings and
 * collections, and non-ASCII text, so each encoded field type is exercised. A round trip passes
 * only if the decoded value equals the original and no bytes remain.
 */
package com.dranetec.coresdk.android

import com.dranetec.coresdk.android.model.*
import com.dranetec.coresdk.android.model.parser.ActionParser
import com.dranetec.coresdk.android.model.parser.ListParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Carries every Action and Effect through the parsers as CoreSDK wires them, taken from a CoreSDK.
 */
class CodecTest {
    /**
     * The Error level keeps the core's logging quiet during the tests.
     */
    private val core = CoreSDK(LogLevel.Error)
    /**
     * The casts assume the field types; a mismatch fails here with ClassCastException before any
     * test runs.
     */
    private val actionParser = core.parser("actionParser") as ActionParser
    @Suppress("UNCHECKED_CAST")
    private val effectsParser = core.parser("listOfEffectsParser") as ListParser<Effect>

    /**
     * Shared by every action, so each action's encoding includes the same battery record.
     */
    private val battery = BatteryStatus(87, 100, 4000, true, 2, 1, 2)
    private val tracking = TrackingRegistration(true, 1_700_000_000_123)
    /**
     * A negative date checks that signed values keep their sign.
     */
    private val available = AvailabilityRegistration(false, -5)
    /**
     * Nested arrays and objects, a null, an empty object, an empty array and a non-ASCII string
     * exercise the JSON encoding.
     */
    private val config = JsonObject(mapOf(
        "tracking_interval_activity_moving" to JsonNumber(5.5),
        "name" to JsonString("Zürich"),
        "list" to JsonArray(listOf(JsonBoolean(true), JsonNull, JsonObject(emptyMap()), JsonArray(emptyList()))),
    ))
    private val location = Location(-33_856_784, 151_215_297, 1_700_000_000_000, 1_699_999_999_000,
        4_000_000_000u, -1250, 35_999u, 65_535u, 875u, "charging", true, 12u)

    /**
     * Looks up the field by its exact name, so renaming it in CoreSDK breaks these tests at run
     * time with NoSuchFieldException.
     */
    private fun CoreSDK.parser(name: String) =
        CoreSDK::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun everyActionAndEffectRoundTrips() {
        // One entry per intent change subtype, each wrapped below in its own IntentChangedAction.
        val changes = listOf(
            SdkTrackingIntentChange(tracking), SdkAvailabilityIntentChange(available),
            SettingsTrackingIntentChange(tracking), SettingsAvailabilityIntentChange(available),
            SettingsTrackingAvailabilityIntentChange(tracking, available), PushTrackingIntentChange(tracking),
            PushAvailabilityIntentChange(available), PushTrackingAvailabilityIntentChange(tracking, available),
        )
        val actions = listOf(
            OnAction(battery, 1, config, true),
            LocationAction(battery, 2, OSLocation(52.520008, 13.404954, 3.5, 3, -12.25, 359.5f, 1.25f, true)),
            ActivityAction(battery, 4, OSActivity(5, 1, 2, 3, 4, 5, 6, 7, 8)),
            TimerAction(battery, 6),
            TimerOverdriveAction(battery, 7),
            EnteredForegroundAction(battery, 8),
            UpdateConfigAction(battery, 9, JsonArray(listOf(JsonNumber(-1.0), JsonString("")))),
            OffAction(battery, Long.MAX_VALUE),
            AllowMockLocationChangedAction(battery, 10, false),
            OnStepCounterSensorChangedAction(battery, 11, 1234.5f),
        ) + changes.map { IntentChangedAction(battery, 12, IntentAction(tracking, available, it)) }
        for (action in actions) {
            // Each action is encoded alone; the pair holds the decoded value and the unread bytes.
            val (decoded, rest) = actionParser.deserialize(actionParser.serialize(action))
            assertEquals(action, decoded)
            // No leftover bytes means decoding consumed exactly what serialize wrote.
            assertEquals(0, rest.size)
        }

        // Includes both timer states, an empty location list and an activity with and without a
        // pedometer, so optional and empty cases are covered.
        val effects = listOf(
            SetTimerEffect(TimerOn(30_000u)), SetTimerEffect(TimerOff), SetTimerOverdriveEffect(TimerOn(UInt.MAX_VALUE)),
            SetLocationManagerSettingsEffect(10_000u),
            SendLocationsEffect(listOf(location, location.copy(batteryStatus = "", isFromMockProvider = false))),
            SendLocationsEffect(emptyList()),
            SendOutageEffect(Outage.MOCKED), SendOutageEffect(Outage.LOCATION), SendResumptionEffect(13),
            SendActivityEffect(Activity("walk", 14, Pedometer(12u, 3_000u))), SendActivityEffect(Activity("stop", 15, null)),
            RequestActivityUpdatesEffect(10_000u), SetTrackingEffect(tracking), SetAvailabilityEffect(available),
            StopTrackingWithOutageEffect(16, TrackingChangeSource.SETTINGS, TrackingChangeType.TRACKING),
            StartTrackingWithResumptionEffect(17, TrackingChangeSource.PUSH, TrackingChangeType.AVAILABILITY),
            StartTrackingWithResumptionEffect(18, TrackingChangeSource.SDK, TrackingChangeType.TRACKING),
            SendStartStatusUpdateEffect(19), SendStopStatusUpdateEffect(20),
        )
        // The whole list is encoded at once, so the list framing is checked along with each
        // element.
        val (decoded, rest) = effectsParser.deserialize(effectsParser.serialize(effects))
        assertEquals(effects, decoded)
        assertEquals(0, rest.size)
    }

    @Test
    fun errorPaths() {
        // This small encoding is the base that each error case below alters.
        val off = actionParser.serialize(OffAction(battery, 1))

        // Unknown type tag: nothing is decoded and nothing is consumed.
        val wrongTag = byteArrayOf(0x11) + off.drop(1)
        // The whole altered input comes back as the rest, so the caller can see that nothing was
        // consumed.
        actionParser.deserialize(wrongTag).let { assertNull(it.first); assertEquals(wrongTag.toList(), it.second.toList()) }
        // An action encoding given to the effects parser is treated the same way as an unknown
        // tag.
        effectsParser.deserialize(off).let { assertNull(it.first); assertEquals(off.toList(), it.second.toList()) }

        // Unknown field id: reading stops there, and the id and what follows are the rest.
        val unknownField = off.dropLast(1) + listOf<Byte>(0x7F, 1, 2, 0)
        // The input is the action's encoding without its final byte, followed by four more bytes.
        actionParser.deserialize(unknownField.toByteArray()).let {
            // Fields read before the unknown id still form a complete, equal action.
            assertEquals(OffAction(battery, 1), it.first)
            assertEquals(listOf<Byte>(0x7F, 1, 2, 0), it.second.toList())
        }
        // Unknown subtype code: that effect is dropped, the ones around it are kept.
        val effects = listOf(SendResumptionEffect(1), SendStopStatusUpdateEffect(2))
        val bytes = effectsParser.serialize(effects)
        bytes[effectsParser.serialize(effects.take(1)).size + 3] = 0x63
        // Only the first effect is expected back; the second is the one whose subtype byte was
        // overwritten.
        assertEquals(listOf(SendResumptionEffect(1)), effectsParser.deserialize(bytes).first)

        // Empty input: a list decodes to nothing; a single record needs at least its tag byte.
        effectsParser.deserialize(ByteArray(0)).let { assertNull(it.first); assertEquals(0, it.second.size) }
        // Only IndexOutOfBoundsException passes. Any other exception fails the test, and so does a
        // normal return, through the AssertionError.
        try {
            actionParser.deserialize(ByteArray(0))
            throw AssertionError("empty input decoded")
        } catch (expected: IndexOutOfBoundsException) {
        }
    }
}
