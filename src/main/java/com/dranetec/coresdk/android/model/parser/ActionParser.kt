/*
 * Converts the sealed Action hierarchy to and from a tagged binary record in which each value is
 * stored under a one-byte field id. When encoding, the field table pairs each id with a getter
 * that reads the value from an Action, returning null for subtypes that do not carry it, and with
 * the parser for that value's type. When decoding, a fresh DeserializationBuilder collects each
 * decoded value through the table's setter references. Its build() then uses the stored subtype
 * code to choose which Action to construct and which collected fields it needs.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.ActivityAction
import com.dranetec.coresdk.android.model.AllowMockLocationChangedAction
import com.dranetec.coresdk.android.model.BatteryStatus
import com.dranetec.coresdk.android.model.EnteredForegroundAction
import com.dranetec.coresdk.android.model.IntentAction
import com.dranetec.coresdk.android.model.IntentChangedAction
import com.dranetec.coresdk.android.model.Json
import com.dranetec.coresdk.android.model.LocationAction
import com.dranetec.coresdk.android.model.OSActivity
import com.dranetec.coresdk.android.model.OSLocation
import com.dranetec.coresdk.android.model.OffAction
import com.dranetec.coresdk.android.model.OnAction
import com.dranetec.coresdk.android.model.OnStepCounterSensorChangedAction
import com.dranetec.coresdk.android.model.TimerAction
import com.dranetec.coresdk.android.model.TimerOverdriveAction
import com.dranetec.coresdk.android.model.UpdateConfigAction

/**
 * Takes one injected parser per value type that an Action field can hold, and registers under the
 * action binary type code passed to the base class.
 */
class ActionParser(
    private val batteryStatusParser: BatteryStatusParser,
    private val booleanParser: BooleanParser,
    private val dateParser: DateParser,
    private val floatParser: FloatParser,
    private val intentActionParser: IntentActionParser,
    private val jsonParser: JsonParser,
    private val osActivityParser: OSActivityParser,
    private val osLocationParser: OSLocationParser,
    private val uByteParser: UByteParser
) : CustomTypeParser<Action, ActionParser.DeserializationBuilder>(
    binaryType = BINARY_TYPE_ACTION.toUByte()
) {

    /**
     * Field ids are the keys of the map built in getFieldDeclarations, so they must stay distinct;
     * with a duplicate, mapOf keeps only the last entry for that key.
     */
    companion object {

        val BINARY_FIELD_SUBTYPE = 0x01.toUByte()
        val BINARY_FIELD_CONFIG = 0x02.toUByte()
        val BINARY_FIELD_LOCATION = 0x03.toUByte()
        val BINARY_FIELD_DATE = 0x04.toUByte()
        val BINARY_FIELD_ACTIVITY = 0x05.toUByte()
        val BINARY_FIELD_BATTERY_STATUS = 0x06.toUByte()
        val BINARY_FIELD_ALLOW_MOCK_LOCATION = 0x07.toUByte()
        val BINARY_FIELD_STEP_COUNTER_VALUE = 0x08.toUByte()
        val BINARY_FIELD_INTENT_ACTION = 0x09.toUByte()

        /**
         * Subtype codes are what getType writes under the SUBTYPE field and what build() switches
         * on, so both places must use the same constant for each class. The codes must stay
         * distinct, because build() takes the first branch that matches.
         */
        val BINARY_TYPE_ACTION_SUBTYPE_ON = 0x01.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_LOCATION = 0x02.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_ACTIVITY = 0x03.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_TIMER = 0x04.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_TIMER_OVERDRIVE = 0x05.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_ENTERED_FOREGROUND = 0x06.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_UPDATE_CONFIG = 0x07.toUByte()
        val BINARY_TYPE_ACTION_SUBTYPE_OFF = 0x08.toUByte()
        val BINARY_TYPE_ACTION_ALLOW_MOCK_LOCATION_CHANGED = 0x09.toUByte()
        val BINARY_TYPE_ACTION_ON_STEP_COUNTER_SENSOR_CHANGED = 0x0A.toUByte()
        val BINARY_TYPE_ACTION_INTENT_CHANGED = 0x0B.toUByte()
    }

    /**
     * Builds a new instance on every call, so values collected for one record never carry over
     * into the next.
     */
    override fun getDeserializationBuilder() =
        DeserializationBuilder()

    /**
     * The when has no else branch, so it compiles only while it covers every Action subclass.
     * Adding a subclass therefore forces a new code here, and the same holds for every getter
     * below.
     */
    private fun getType(instance: Action) =
        when (instance) {
            is OnAction -> BINARY_TYPE_ACTION_SUBTYPE_ON
            is LocationAction -> BINARY_TYPE_ACTION_SUBTYPE_LOCATION
            is ActivityAction -> BINARY_TYPE_ACTION_SUBTYPE_ACTIVITY
            is TimerAction -> BINARY_TYPE_ACTION_SUBTYPE_TIMER
            is TimerOverdriveAction -> BINARY_TYPE_ACTION_SUBTYPE_TIMER_OVERDRIVE
            is EnteredForegroundAction -> BINARY_TYPE_ACTION_SUBTYPE_ENTERED_FOREGROUND
            is UpdateConfigAction -> BINARY_TYPE_ACTION_SUBTYPE_UPDATE_CONFIG
            is OffAction -> BINARY_TYPE_ACTION_SUBTYPE_OFF
            is AllowMockLocationChangedAction -> BINARY_TYPE_ACTION_ALLOW_MOCK_LOCATION_CHANGED
            is OnStepCounterSensorChangedAction -> BINARY_TYPE_ACTION_ON_STEP_COUNTER_SENSOR_CHANGED
            is IntentChangedAction -> BINARY_TYPE_ACTION_INTENT_CHANGED
        }

    /**
     * Both OnAction and UpdateConfigAction carry a config, and build() requires it for both of
     * those subtypes.
     */
    private fun getConfig(instance: Action) =
        when (instance) {
            is OnAction -> instance.config
            is UpdateConfigAction -> instance.config
            is LocationAction -> null
            is ActivityAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is OffAction -> null
            is AllowMockLocationChangedAction -> null
            is OnStepCounterSensorChangedAction -> null
            is IntentChangedAction -> null
        }

    /**
     * Only LocationAction yields a location. Every other subtype gives null.
     */
    private fun getLocation(instance: Action) =
        when (instance) {
            is LocationAction -> instance.osLocation
            is ActivityAction -> null
            is OnAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is UpdateConfigAction -> null
            is OffAction -> null
            is AllowMockLocationChangedAction -> null
            is OnStepCounterSensorChangedAction -> null
            is IntentChangedAction -> null
        }

    /**
     * Only ActivityAction yields an activity. Every other subtype gives null.
     */
    private fun getActivity(instance: Action) =
        when (instance) {
            is ActivityAction -> instance.osActivity
            is OnAction -> null
            is LocationAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is UpdateConfigAction -> null
            is OffAction -> null
            is AllowMockLocationChangedAction -> null
            is OnStepCounterSensorChangedAction -> null
            is IntentChangedAction -> null
        }

    /**
     * Two subtypes carry this flag: OnAction, which holds it as part of its startup state, and
     * AllowMockLocationChangedAction, which reports a change to it. build() requires it for both.
     */
    private fun getAllowMockLocation(instance: Action) =
        when (instance) {
            is OnAction -> instance.allowMockLocation
            is AllowMockLocationChangedAction -> instance.allowMockLocation
            is LocationAction -> null
            is ActivityAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is UpdateConfigAction -> null
            is OffAction -> null
            is OnStepCounterSensorChangedAction -> null
            is IntentChangedAction -> null
        }

    /**
     * Only OnStepCounterSensorChangedAction yields a value. It is a Float, which matches the
     * floatParser entry in the field table.
     */
    private fun getStepCounterValue(instance: Action) =
        when (instance) {
            is OnStepCounterSensorChangedAction -> instance.stepCounterValue
            is OnAction -> null
            is LocationAction -> null
            is ActivityAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is UpdateConfigAction -> null
            is OffAction -> null
            is AllowMockLocationChangedAction -> null
            is IntentChangedAction -> null
        }

    /**
     * Only IntentChangedAction yields an intent action. Every other subtype gives null.
     */
    private fun getIntentAction(instance: Action) =
        when (instance) {
            is IntentChangedAction -> instance.intentAction
            is OnAction -> null
            is LocationAction -> null
            is ActivityAction -> null
            is TimerAction -> null
            is TimerOverdriveAction -> null
            is EnteredForegroundAction -> null
            is UpdateConfigAction -> null
            is OffAction -> null
            is AllowMockLocationChangedAction -> null
            is OnStepCounterSensorChangedAction -> null
        }

    /**
     * The date and battery-status getters are plain property references because every Action has
     * these properties, and build() requires both for every subtype. The other getters go through
     * the per-subtype helpers above. For example, a TimerAction gives non-null values only for the
     * subtype (0x04), the date and the battery status. Each entry's parser must handle the same
     * type that its getter returns and its setter accepts.
     */
    override fun getFieldDeclarations() = mapOf(
        BINARY_FIELD_SUBTYPE to Field(
            binaryId = BINARY_FIELD_SUBTYPE,
            parser = uByteParser,
            getter = ::getType,
            deserializerUpdater = DeserializationBuilder::withType
        ),
        BINARY_FIELD_CONFIG to Field(
            binaryId = BINARY_FIELD_CONFIG,
            parser = jsonParser,
            getter = ::getConfig,
            deserializerUpdater = DeserializationBuilder::withConfig
        ),
        BINARY_FIELD_LOCATION to Field(
            binaryId = BINARY_FIELD_LOCATION,
            parser = osLocationParser,
            getter = ::getLocation,
            deserializerUpdater = DeserializationBuilder::withLocation
        ),
        BINARY_FIELD_DATE to Field(
            binaryId = BINARY_FIELD_DATE,
            parser = dateParser,
            getter = Action::date,
            deserializerUpdater = DeserializationBuilder::withDate
        ),
        BINARY_FIELD_ACTIVITY to Field(
            binaryId = BINARY_FIELD_ACTIVITY,
            parser = osActivityParser,
            getter = ::getActivity,
            deserializerUpdater = DeserializationBuilder::withOsActivity
        ),
        BINARY_FIELD_BATTERY_STATUS to Field(
            binaryId = BINARY_FIELD_BATTERY_STATUS,
            parser = batteryStatusParser,
            getter = Action::batteryStatus,
            deserializerUpdater = DeserializationBuilder::withBatteryStatus
        ),
        BINARY_FIELD_ALLOW_MOCK_LOCATION to Field(
            binaryId = BINARY_FIELD_ALLOW_MOCK_LOCATION,
            parser = booleanParser,
            getter = ::getAllowMockLocation,
            deserializerUpdater = DeserializationBuilder::withAllowMockLocation
        ),
        BINARY_FIELD_STEP_COUNTER_VALUE to Field(
            binaryId = BINARY_FIELD_STEP_COUNTER_VALUE,
            parser = floatParser,
            getter = ::getStepCounterValue,
            deserializerUpdater = DeserializationBuilder::withStepCounterValue
        ),
        BINARY_FIELD_INTENT_ACTION to Field(
            binaryId = BINARY_FIELD_INTENT_ACTION,
            parser = intentActionParser,
            getter = ::getIntentAction,
            deserializerUpdater = DeserializationBuilder::withIntentAction
        )
    )

    /**
     * Every slot is nullable and starts as null, so values can arrive in any order and build() can
     * tell which ones never arrived. The properties are private vars in a data class, so equals
     * and hashCode compare the values collected so far.
     */
    data class DeserializationBuilder(
        private var type: UByte? = null,
        private var config: Json? = null,
        private var location: OSLocation? = null,
        private var date: Long? = null,
        private var osActivity: OSActivity? = null,
        private var batteryStatus: BatteryStatus? = null,
        private var allowMockLocation: Boolean? = null,
        private var stepCounterValue: Float? = null,
        private var intentAction: IntentAction? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Action> {

        // Each setter changes this builder in place and returns the same instance, so calls can be
        // chained. A second call for the same field overwrites the earlier value.
        fun withType(type: UByte) = this.also { this.type = type }
        fun withConfig(config: Json) = this.also { this.config = config }
        fun withLocation(location: OSLocation) = this.also { this.location = location }
        fun withDate(date: Long) = this.also { this.date = date }
        fun withOsActivity(activity: OSActivity) = this.also { this.osActivity = activity }
        fun withBatteryStatus(batteryStatus: BatteryStatus) =
            this.also { this.batteryStatus = batteryStatus }

        fun withAllowMockLocation(allowMockLocation: Boolean) =
            this.also { this.allowMockLocation = allowMockLocation }

        fun withStepCounterValue(stepCounterValue: Float) =
            this.also { this.stepCounterValue = stepCounterValue }

        fun withIntentAction(intentAction: IntentAction) =
            this.also { this.intentAction = intentAction }

        // A missing required field or an unknown subtype yields null
        override fun build() =
            try {
                // If no subtype field was received, type stays null, no branch matches, and the
                // else branch is taken.
                when (type) {
                    // An OnAction needs four values. For example, a record with subtype 0x01, a
                    // date, a battery status and the mock-location flag but no config fails at
                    // config!! with a NullPointerException, which the catch below turns into null.
                    BINARY_TYPE_ACTION_SUBTYPE_ON -> OnAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        config = config!!,
                        allowMockLocation = allowMockLocation!!
                    )
                    // Only the location is required beyond the two common fields. Any config or
                    // activity that was also collected is ignored.
                    BINARY_TYPE_ACTION_SUBTYPE_LOCATION -> LocationAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        osLocation = location!!
                    )
                    // Needs the activity decoded by osActivityParser in addition to the battery
                    // status and date.
                    BINARY_TYPE_ACTION_SUBTYPE_ACTIVITY -> ActivityAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        osActivity = osActivity!!
                    )
                    // This subtype and the next two, together with OffAction, need only the
                    // battery status and date. Values collected for any other field are silently
                    // dropped; for example, a config sent with subtype 0x08 has no effect.
                    BINARY_TYPE_ACTION_SUBTYPE_TIMER -> TimerAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!
                    )
                    BINARY_TYPE_ACTION_SUBTYPE_TIMER_OVERDRIVE -> TimerOverdriveAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!
                    )
                    BINARY_TYPE_ACTION_SUBTYPE_ENTERED_FOREGROUND -> EnteredForegroundAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!
                    )
                    // Needs a config, so without one this subtype decodes to null. An OnAction
                    // also carries a config, but it needs the mock-location flag as well.
                    BINARY_TYPE_ACTION_SUBTYPE_UPDATE_CONFIG -> UpdateConfigAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        config = config!!
                    )
                    BINARY_TYPE_ACTION_SUBTYPE_OFF -> OffAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!
                    )
                    // Shares the allowMockLocation slot with OnAction. Here the flag is the only
                    // value needed beyond the common two.
                    BINARY_TYPE_ACTION_ALLOW_MOCK_LOCATION_CHANGED -> AllowMockLocationChangedAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        allowMockLocation = allowMockLocation!!
                    )
                    // The step-counter value is stored as the Float that floatParser decoded.
                    BINARY_TYPE_ACTION_ON_STEP_COUNTER_SENSOR_CHANGED -> OnStepCounterSensorChangedAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        stepCounterValue = stepCounterValue!!
                    )
                    // Requires the intent action decoded by intentActionParser.
                    BINARY_TYPE_ACTION_INTENT_CHANGED -> IntentChangedAction(
                        batteryStatus = batteryStatus!!,
                        date = date!!,
                        intentAction = intentAction!!
                    )
                    else -> null
                }
            } catch (e: NullPointerException) {
                // The catch covers a NullPointerException from anywhere inside the try, including
                // one raised inside an Action constructor, not only those from the !! checks.
                // Exceptions of any other type propagate to the caller.
                null
            }
    }
}
