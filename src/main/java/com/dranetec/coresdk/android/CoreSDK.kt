/*
 * Wraps a native core behind a Kotlin API. Construction first initializes the native SwiftCoreSDK
 * at the given log level. It then builds one shared tree of parsers, from primitive ones up to
 * composite ones, and gives the core the action parser and the effect-list parser. After that,
 * handleAction serializes an Action and passes it to the core. It then deserializes the reply into
 * a list of Effect values, returning an empty list when nothing comes back.
 */
package com.dranetec.coresdk.android

import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.Location
import com.dranetec.coresdk.android.model.LogLevel
import com.dranetec.coresdk.android.model.parser.ActionParser
import com.dranetec.coresdk.android.model.parser.ActivityParser
import com.dranetec.coresdk.android.model.parser.AvailabilityRegistrationParser
import com.dranetec.coresdk.android.model.parser.BatteryStatusParser
import com.dranetec.coresdk.android.model.parser.BooleanParser
import com.dranetec.coresdk.android.model.parser.ByteArrayParser
import com.dranetec.coresdk.android.model.parser.ByteRawParser
import com.dranetec.coresdk.android.model.parser.DateParser
import com.dranetec.coresdk.android.model.parser.DoubleParser
import com.dranetec.coresdk.android.model.parser.EffectParser
import com.dranetec.coresdk.android.model.parser.FloatParser
import com.dranetec.coresdk.android.model.parser.IntParser
import com.dranetec.coresdk.android.model.parser.IntentActionParser
import com.dranetec.coresdk.android.model.parser.IntentChangeParser
import com.dranetec.coresdk.android.model.parser.JsonParser
import com.dranetec.coresdk.android.model.parser.ListParser
import com.dranetec.coresdk.android.model.parser.LocationParser
import com.dranetec.coresdk.android.model.parser.OSActivityParser
import com.dranetec.coresdk.android.model.parser.OSLocationParser
import com.dranetec.coresdk.android.model.parser.OutageParser
import com.dranetec.coresdk.android.model.parser.PedometerParser
import com.dranetec.coresdk.android.model.parser.StringParser
import com.dranetec.coresdk.android.model.parser.TimerParser
import com.dranetec.coresdk.android.model.parser.TrackingChangeSourceParser
import com.dranetec.coresdk.android.model.parser.TrackingChangeTypeParser
import com.dranetec.coresdk.android.model.parser.TrackingRegistrationParser
import com.dranetec.coresdk.android.model.parser.UByteParser
import com.dranetec.coresdk.android.model.parser.UIntParser
import com.dranetec.coresdk.android.model.parser.UShortParser
import com.dranetec.coresdk.android.swiftnative.SwiftCoreSDK

import kotlin.UInt

/**
 * logLevel is read only inside init, so it is a plain constructor parameter and is not kept as a
 * property.
 */
class CoreSDK(logLevel: LogLevel) {
    /**
     * This property initializer runs before the init block because it is declared above it, so
     * initialize in init always has an instance to call.
     */
    private val swiftCore: SwiftCoreSDK = SwiftCoreSDK()
    /**
     * These parsers are declared without initializers and assigned in init, so each one can
     * receive parsers that were already built as constructor arguments.
     */
    private val booleanParser: BooleanParser
    private val byteRawParser: ByteRawParser
    private val byteArrayParser: ByteArrayParser
    private val dateParser: DateParser
    private val doubleParser: DoubleParser
    private val floatParser: FloatParser
    private val intParser: IntParser
    private val stringParser: StringParser
    private val uByteParser: UByteParser
    private val uIntParser: UIntParser
    private val uShortParser: UShortParser
    private val listOfUIntParser: ListParser<UInt>
    private val pedometerParser: PedometerParser
    private val activityParser: ActivityParser
    private val availabilityRegistrationParser: AvailabilityRegistrationParser
    private val batteryStatusParser: BatteryStatusParser
    private val jsonParser: JsonParser
    private val osLocationParser: OSLocationParser
    private val osActivityParser: OSActivityParser
    private val locationParser: LocationParser
    private val outageParser: OutageParser
    private val timerParser: TimerParser
    private val trackingChangeTypeParser: TrackingChangeTypeParser
    private val trackingChangeSourceParser: TrackingChangeSourceParser
    private val trackingRegistrationParser: TrackingRegistrationParser
    private val listOfLocationsParser: ListParser<Location>
    private val intentChangeParser: IntentChangeParser
    private val intentActionParser: IntentActionParser
    private val actionParser: ActionParser
    private val effectParser: EffectParser
    private val listOfEffectsParser: ListParser<Effect>

    init {
        // The native core is initialized before any parser exists and before the two parsers are
        // handed to it at the end of this block.
        swiftCore.initialize(logLevel.value)
        booleanParser = BooleanParser()
        byteRawParser = ByteRawParser()
        // Primitive parsers come first. ByteArrayParser wraps byteRawParser and StringParser wraps
        // byteArrayParser, so a single raw-byte parser sits beneath the one shared string parser.
        byteArrayParser = ByteArrayParser(byteRawParser)
        dateParser = DateParser()
        doubleParser = DoubleParser()
        floatParser = FloatParser()
        intParser = IntParser()
        stringParser = StringParser(byteArrayParser)
        uByteParser = UByteParser()
        uIntParser = UIntParser()
        uShortParser = UShortParser()

        // Composite parsers follow, each built after every parser it takes. Moving a line above
        // one of its dependencies would read a val before it is assigned, which Kotlin rejects at
        // compile time.
        listOfUIntParser = ListParser(uIntParser)
        pedometerParser = PedometerParser(uIntParser)
        activityParser = ActivityParser(dateParser, pedometerParser, stringParser)
        availabilityRegistrationParser = AvailabilityRegistrationParser(booleanParser, dateParser)
        batteryStatusParser = BatteryStatusParser(booleanParser, intParser)
        jsonParser = JsonParser(
            booleanParser = booleanParser,
            doubleParser = doubleParser,
            stringParser = stringParser,
            uByteParser = uByteParser
        )
        osLocationParser = OSLocationParser(
            booleanParser = booleanParser,
            dateParser = dateParser,
            doubleParser = doubleParser,
            floatParser = floatParser
        )
        osActivityParser = OSActivityParser(dateParser = dateParser, intParser = intParser)
        locationParser = LocationParser(
            booleanParser = booleanParser,
            dateParser = dateParser,
            intParser = intParser,
            stringParser = stringParser,
            uIntParser = uIntParser,
            uShortParser = uShortParser,
        )
        outageParser = OutageParser(uByteParser)
        timerParser = TimerParser(
            uByteParser = uByteParser, uIntParser = uIntParser
        )
        trackingChangeTypeParser = TrackingChangeTypeParser(uByteParser)
        trackingChangeSourceParser = TrackingChangeSourceParser(uByteParser)
        trackingRegistrationParser = TrackingRegistrationParser(
            booleanParser = booleanParser,
            dateParser = dateParser
        )
        // This list parser wraps the same locationParser instance and is then passed to
        // effectParser below.
        listOfLocationsParser = ListParser(locationParser)
        // intentChangeParser must be built before intentActionParser because the latter takes it,
        // and both reuse the shared registration parsers.
        intentChangeParser = IntentChangeParser(
            availabilityRegistrationParser = availabilityRegistrationParser,
            trackingRegistrationParser = trackingRegistrationParser,
            uByteParser = uByteParser
        )
        intentActionParser = IntentActionParser(
            availabilityRegistrationParser = availabilityRegistrationParser,
            intentChangeParser = intentChangeParser,
            trackingRegistrationParser = trackingRegistrationParser
        )
        // actionParser is the top of the action side. handleAction uses it to turn an Action into
        // what the core receives, drawing on the battery, OS location, OS activity, intent and
        // JSON parsers built above.
        actionParser = ActionParser(
            batteryStatusParser = batteryStatusParser,
            booleanParser = booleanParser,
            dateParser = dateParser,
            floatParser = floatParser,
            intentActionParser = intentActionParser,
            jsonParser = jsonParser,
            osActivityParser = osActivityParser,
            osLocationParser = osLocationParser,
            uByteParser = uByteParser
        )
        // effectParser is the top of the effect side and is built from the location list,
        // activity, outage, timer and tracking parsers. listOfEffectsParser wraps it to decode the
        // core's reply.
        effectParser = EffectParser(
            activityParser = activityParser,
            availabilityRegistrationParser = availabilityRegistrationParser,
            dateParser = dateParser,
            listOfLocationsParser = listOfLocationsParser,
            outageParser = outageParser,
            timerParser = timerParser,
            trackingChangeSourceParser = trackingChangeSourceParser,
            trackingChangeTypeParser = trackingChangeTypeParser,
            trackingRegistrationParser = trackingRegistrationParser,
            uByteParser = uByteParser,
            uIntParser = uIntParser
        )
        listOfEffectsParser = ListParser(effectParser)
        // The core decodes each action and encodes its effects with these same parsers.
        swiftCore.actionParser = actionParser
        swiftCore.listOfEffectsParser = listOfEffectsParser
    }

    /**
     * Makes one round trip through the core: it serializes the action, lets the native side handle
     * it, and decodes the effect list that comes back.
     */
    fun handleAction(action: Action): List<Effect> {
        // The elvis covers the whole chain, so a null from swiftCore.handleAction, or a null first
        // component from deserialize, yields an empty list. Only component1 of the deserialize
        // result is kept.
        return swiftCore.handleAction(actionParser.serialize(action))
            ?.let { listOfEffectsParser.deserialize(it).component1() }
            ?: emptyList()
    }
}
