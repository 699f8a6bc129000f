/*
 * Converts Effect values to and from a binary form made of numbered fields, one of which is a
 * subtype code that says which Effect subclass the value is. When writing, getType gives the
 * subtype code and the private extension getters read each payload field, returning null when the
 * subclass has no such field. When reading, each decoded field is passed to the matching with…
 * method of a DeserializationBuilder. Calling build afterwards picks the subclass from the subtype
 * code. The field table and both subtype mappings (getType and build) must stay in step, or an
 * encoded Effect will not decode back to the same subclass.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Activity
import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.Location
import com.dranetec.coresdk.android.model.Outage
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
import com.dranetec.coresdk.android.model.Timer
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType
import com.dranetec.coresdk.android.model.TrackingRegistration

/**
 * Holds one parser per payload kind and hands the field table to the CustomTypeParser base under
 * this type's own binary type code. uIntParser is shared by two fields, VALUE and
 * DETECTION_INTERVAL, so both are encoded the same way.
 */
class EffectParser(
    private val activityParser: ActivityParser,
    private val availabilityRegistrationParser: AvailabilityRegistrationParser,
    private val dateParser: DateParser,
    private val listOfLocationsParser: ListParser<Location>,
    private val outageParser: OutageParser,
    private val timerParser: TimerParser,
    private val trackingChangeSourceParser: TrackingChangeSourceParser,
    private val trackingChangeTypeParser: TrackingChangeTypeParser,
    private val trackingRegistrationParser: TrackingRegistrationParser,
    private val uByteParser: UByteParser,
    private val uIntParser: UIntParser,
) : CustomTypeParser<Effect, EffectParser.DeserializationBuilder>(
    binaryType = BINARY_TYPE_EFFECT.toUByte()
) {

    companion object {
        /**
         * Field ids that key the table in getFieldDeclarations. All are small positive bytes, so
         * toUByte keeps their values; for example, 0x0C becomes 12u.
         */
        const val BINARY_FIELD_SUBTYPE: Byte = 0x01
        const val BINARY_FIELD_LOCATIONS: Byte = 0x02
        const val BINARY_FIELD_OUTAGE: Byte = 0x03
        const val BINARY_FIELD_DATE: Byte = 0x04
        const val BINARY_FIELD_VALUE: Byte = 0x05
        const val BINARY_FIELD_TIMER: Byte = 0x06
        const val BINARY_FIELD_ACTIVITY: Byte = 0x07
        const val BINARY_FIELD_DETECTION_INTERVAL: Byte = 0x08
        const val BINARY_FIELD_TRACKING_REGISTRATION: Byte = 0x09
        const val BINARY_FIELD_AVAILABILITY_REGISTRATION: Byte = 0x0A
        const val BINARY_FIELD_TRACKING_CHANGE_SOURCE: Byte = 0x0B
        const val BINARY_FIELD_TRACKING_CHANGE_TYPE: Byte = 0x0C

        /**
         * Subtype codes stored in the SUBTYPE field. getType writes them and build matches them,
         * so a code changed in one place must match the other. An old payload carrying a code that
         * has been removed makes build return null.
         */
        const val BINARY_TYPE_EFFECT_SUBTYPE_TIMER: Byte = 0x01
        const val BINARY_TYPE_EFFECT_SUBTYPE_TIMER_OVERDRIVE: Byte = 0x02
        const val BINARY_TYPE_EFFECT_SUBTYPE_SETTINGS: Byte = 0x03
        const val BINARY_TYPE_EFFECT_SUBTYPE_LOCATIONS: Byte = 0x04
        const val BINARY_TYPE_EFFECT_SUBTYPE_OUTAGE: Byte = 0x05
        const val BINARY_TYPE_EFFECT_SUBTYPE_RESUMPTION: Byte = 0x06
        const val BINARY_TYPE_EFFECT_SUBTYPE_SEND_ACTIVITY: Byte = 0x07
        const val BINARY_TYPE_EFFECT_SUBTYPE_REQUEST_ACTIVITY_UPDATES: Byte = 0x08
        const val BINARY_TYPE_EFFECT_SUBTYPE_SET_TRACKING: Byte = 0x09
        const val BINARY_TYPE_EFFECT_SUBTYPE_SET_AVAILABILITY: Byte = 0x0A
        const val BINARY_TYPE_EFFECT_SUBTYPE_STOP_TRACKING_WITH_OUTAGE: Byte = 0x0B
        const val BINARY_TYPE_EFFECT_SUBTYPE_START_TRACKING_WITH_RESUMPTION: Byte = 0x0C
        const val BINARY_TYPE_EFFECT_SUBTYPE_SEND_START_STATUS_UPDATE: Byte = 0x0D
        const val BINARY_TYPE_EFFECT_SUBTYPE_SEND_STOP_STATUS_UPDATE: Byte = 0x0E
    }

    /**
     * Returns a new builder on each call, so fields gathered for one Effect are not carried into
     * the next unless the same builder is reused.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Each map key repeats the Field's own binaryId, and the two must be equal for lookups by id
     * to reach the right entry. A getter returns null when the instance's subclass does not carry
     * that field. For example, a SetTimerEffect yields a subtype and a timer, and null for the
     * other ten fields.
     */
    override fun getFieldDeclarations() = mapOf<UByte, Field<Effect, *, DeserializationBuilder>>(
        BINARY_FIELD_SUBTYPE.toUByte() to Field(
            binaryId = BINARY_FIELD_SUBTYPE.toUByte(),
            parser = uByteParser,
            getter = { instance: Effect -> instance.getType() },
            deserializerUpdater = DeserializationBuilder::withType,
        ),
        BINARY_FIELD_LOCATIONS.toUByte() to Field(
            binaryId = BINARY_FIELD_LOCATIONS.toUByte(),
            parser = listOfLocationsParser,
            getter = { instance: Effect -> instance.locations },
            deserializerUpdater = DeserializationBuilder::withLocations,
        ),
        BINARY_FIELD_OUTAGE.toUByte() to Field(
            binaryId = BINARY_FIELD_OUTAGE.toUByte(),
            parser = outageParser,
            getter = { instance: Effect -> instance.outage },
            deserializerUpdater = DeserializationBuilder::withOutage,
        ),
        BINARY_FIELD_DATE.toUByte() to Field(
            binaryId = BINARY_FIELD_DATE.toUByte(),
            parser = dateParser,
            getter = { instance: Effect -> instance.date },
            deserializerUpdater = DeserializationBuilder::withDate,
        ),
        BINARY_FIELD_VALUE.toUByte() to Field(
            binaryId = BINARY_FIELD_VALUE.toUByte(),
            parser = uIntParser,
            getter = { instance: Effect -> instance.value },
            deserializerUpdater = DeserializationBuilder::withValue,
        ),
        BINARY_FIELD_TIMER.toUByte() to Field(
            binaryId = BINARY_FIELD_TIMER.toUByte(),
            parser = timerParser,
            getter = { instance: Effect -> instance.timer },
            deserializerUpdater = DeserializationBuilder::withTimer,
        ),
        BINARY_FIELD_ACTIVITY.toUByte() to Field(
            binaryId = BINARY_FIELD_ACTIVITY.toUByte(),
            parser = activityParser,
            getter = { instance: Effect -> instance.activity },
            deserializerUpdater = DeserializationBuilder::withActivity,
        ),
        BINARY_FIELD_DETECTION_INTERVAL.toUByte() to Field(
            binaryId = BINARY_FIELD_DETECTION_INTERVAL.toUByte(),
            parser = uIntParser,
            getter = { instance: Effect -> instance.detectionInterval },
            deserializerUpdater = DeserializationBuilder::withDetectionInterval,
        ),
        BINARY_FIELD_TRACKING_REGISTRATION.toUByte() to Field(
            binaryId = BINARY_FIELD_TRACKING_REGISTRATION.toUByte(),
            parser = trackingRegistrationParser,
            getter = { instance: Effect -> instance.trackingRegistration },
            deserializerUpdater = DeserializationBuilder::withTrackingRegistration,
        ),
        BINARY_FIELD_AVAILABILITY_REGISTRATION.toUByte() to Field(
            binaryId = BINARY_FIELD_AVAILABILITY_REGISTRATION.toUByte(),
            parser = availabilityRegistrationParser,
            getter = { instance: Effect -> instance.availabilityRegistration },
            deserializerUpdater = DeserializationBuilder::withAvailabilityRegistration,
        ),
        BINARY_FIELD_TRACKING_CHANGE_SOURCE.toUByte() to Field(
            binaryId = BINARY_FIELD_TRACKING_CHANGE_SOURCE.toUByte(),
            parser = trackingChangeSourceParser,
            getter = { instance: Effect -> instance.trackingChangeSource },
            deserializerUpdater = DeserializationBuilder::withTrackingChangeSource,
        ),
        BINARY_FIELD_TRACKING_CHANGE_TYPE.toUByte() to Field(
            binaryId = BINARY_FIELD_TRACKING_CHANGE_TYPE.toUByte(),
            parser = trackingChangeTypeParser,
            getter = { instance: Effect -> instance.trackingChangeType },
            deserializerUpdater = DeserializationBuilder::withTrackingChangeType,
        )
    )

    /**
     * The when is used as an expression with no else, so it must cover every Effect subclass. A
     * new subclass therefore fails to compile until it is added here, and it also needs a branch
     * in build. Example: StopTrackingWithOutageEffect maps to 0x0B, which is 11u.
     */
    private fun Effect.getType() = when (this) {
        is SetTimerEffect -> BINARY_TYPE_EFFECT_SUBTYPE_TIMER
        is SetTimerOverdriveEffect -> BINARY_TYPE_EFFECT_SUBTYPE_TIMER_OVERDRIVE
        is SetLocationManagerSettingsEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SETTINGS
        is SendLocationsEffect -> BINARY_TYPE_EFFECT_SUBTYPE_LOCATIONS
        is SendOutageEffect -> BINARY_TYPE_EFFECT_SUBTYPE_OUTAGE
        is SendResumptionEffect -> BINARY_TYPE_EFFECT_SUBTYPE_RESUMPTION
        is SendActivityEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SEND_ACTIVITY
        is RequestActivityUpdatesEffect -> BINARY_TYPE_EFFECT_SUBTYPE_REQUEST_ACTIVITY_UPDATES
        is SendStartStatusUpdateEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SEND_START_STATUS_UPDATE
        is SendStopStatusUpdateEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SEND_STOP_STATUS_UPDATE
        is SetAvailabilityEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SET_AVAILABILITY
        is SetTrackingEffect -> BINARY_TYPE_EFFECT_SUBTYPE_SET_TRACKING
        is StartTrackingWithResumptionEffect -> BINARY_TYPE_EFFECT_SUBTYPE_START_TRACKING_WITH_RESUMPTION
        is StopTrackingWithOutageEffect -> BINARY_TYPE_EFFECT_SUBTYPE_STOP_TRACKING_WITH_OUTAGE
    }.toUByte()

    /**
     * Only SendLocationsEffect carries locations; every other subclass yields null.
     */
    private val Effect.locations
        get() = when (this) {
            is SendLocationsEffect -> this.locations
            else -> null
        }

    private val Effect.outage
        get() = when (this) {
            is SendOutageEffect -> this.outage
            else -> null
        }

    /**
     * Five subclasses share a date. Inside each branch the bare name date resolves to the
     * smart-cast subclass member, because members win over this extension property, so it does not
     * call itself.
     */
    private val Effect.date
        get() = when (this) {
            is SendResumptionEffect -> date
            is StopTrackingWithOutageEffect -> date
            is StartTrackingWithResumptionEffect -> date
            is SendStartStatusUpdateEffect -> date
            is SendStopStatusUpdateEffect -> date
            else -> null
        }

    /**
     * Only SetLocationManagerSettingsEffect has a value; it travels as a UInt through uIntParser.
     */
    private val Effect.value
        get() = when (this) {
            is SetLocationManagerSettingsEffect -> this.value
            else -> null
        }

    /**
     * Both timer subclasses write the same TIMER field. Only the subtype code tells a plain timer
     * from an overdrive one when decoding.
     */
    private val Effect.timer
        get() = when (this) {
            is SetTimerEffect -> this.timer
            is SetTimerOverdriveEffect -> this.timer
            else -> null
        }

    /**
     * Only SendActivityEffect carries an activity.
     */
    private val Effect.activity
        get() = when (this) {
            is SendActivityEffect -> this.activity
            else -> null
        }

    /**
     * Only RequestActivityUpdatesEffect carries a detection interval, encoded with the same UInt
     * parser as VALUE.
     */
    private val Effect.detectionInterval
        get() = when (this) {
            is RequestActivityUpdatesEffect -> this.detectionInterval
            else -> null
        }

    /**
     * Only SetTrackingEffect carries a tracking registration.
     */
    private val Effect.trackingRegistration
        get() = when (this) {
            is SetTrackingEffect -> this.trackingRegistration
            else -> null
        }

    /**
     * Only SetAvailabilityEffect carries an availability registration.
     */
    private val Effect.availabilityRegistration
        get() = when (this) {
            is SetAvailabilityEffect -> this.availabilityRegistration
            else -> null
        }

    /**
     * Source and type below are filled by the same two tracking subclasses, and build needs both
     * of them together with date.
     */
    private val Effect.trackingChangeSource
        get() = when (this) {
            is StopTrackingWithOutageEffect -> this.trackingChangeSource
            is StartTrackingWithResumptionEffect -> this.trackingChangeSource
            else -> null
        }

    /**
     * As with the source, every subclass other than the two tracking-change effects yields null.
     */
    private val Effect.trackingChangeType
        get() = when (this) {
            is StopTrackingWithOutageEffect -> this.trackingChangeType
            is StartTrackingWithResumptionEffect -> this.trackingChangeType
            else -> null
        }

    /**
     * Collects decoded fields in any order until build runs. Every slot starts as null except
     * locations, which starts as an empty mutable list. Because of that, a SendLocationsEffect can
     * be built even when no LOCATIONS field arrived.
     */
    data class DeserializationBuilder(
        private var type: UByte? = null,
        private var locations: MutableList<Location> = ArrayList(),
        private var outage: Outage? = null,
        private var date: Long? = null,
        private var value: UInt? = null,
        private var timer: Timer? = null,
        private var activity: Activity? = null,
        private var detectionInterval: UInt? = null,
        private var trackingRegistration: TrackingRegistration? = null,
        private var availabilityRegistration: AvailabilityRegistration? = null,
        private var trackingChangeSource: TrackingChangeSource? = null,
        private var trackingChangeType: TrackingChangeType? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Effect> {

        /**
         * Stores the raw subtype code without checking it; unknown codes are only turned away in
         * build.
         */
        fun withType(type: UByte) = this.apply { this.type = type }

        /**
         * Appends rather than replaces. If LOCATIONS arrives twice, first with 2 items and then
         * with 3, the effect ends up with 5.
         */
        fun withLocations(locations: List<Location>) = this.apply {
            this.locations.addAll(locations)
        }

        /**
         * This and the setters below overwrite their slot, so a repeated field keeps the last
         * value received.
         */
        fun withOutage(outage: Outage) = this.apply { this.outage = outage }

        fun withDate(date: Long) = this.apply { this.date = date }

        fun withValue(value: UInt) = this.apply { this.value = value }

        fun withTimer(timer: Timer) = this.apply { this.timer = timer }

        fun withActivity(activity: Activity) = this.apply { this.activity = activity }

        fun withDetectionInterval(detectionInterval: UInt) = this.apply { this.detectionInterval = detectionInterval }

        fun withTrackingRegistration(trackingRegistration: TrackingRegistration) = this.apply {
            this.trackingRegistration = trackingRegistration
        }

        fun withAvailabilityRegistration(availabilityRegistration: AvailabilityRegistration) = this.apply {
            this.availabilityRegistration = availabilityRegistration
        }

        fun withTrackingChangeSource(trackingChangeSource: TrackingChangeSource) = this.apply {
            this.trackingChangeSource = trackingChangeSource
        }

        fun withTrackingChangeType(trackingChangeType: TrackingChangeType) = this.apply {
            this.trackingChangeType = trackingChangeType
        }

        /**
         * Returns null in three cases: no subtype was supplied, the subtype is not among the
         * fourteen codes, or a field required by that subtype is still null, which makes !! throw.
         * Fields the chosen subtype does not use are ignored; for example, subtype 0x06 with both
         * a date and a timer builds SendResumptionEffect(date), and the timer is dropped.
         */
        override fun build() = try {
            type?.let { subtype ->
                when (subtype) {
                    // Each code is converted with toUByte so it can be compared with the stored
                    // UByte; comparing a Byte with a UByte would not match.
                    BINARY_TYPE_EFFECT_SUBTYPE_TIMER.toUByte() -> SetTimerEffect(timer!!)
                    BINARY_TYPE_EFFECT_SUBTYPE_TIMER_OVERDRIVE.toUByte() -> SetTimerOverdriveEffect(timer!!)
                    BINARY_TYPE_EFFECT_SUBTYPE_SETTINGS.toUByte() -> SetLocationManagerSettingsEffect(value!!)
                    // There is no !! here, so an empty list is a valid payload rather than a
                    // failure.
                    BINARY_TYPE_EFFECT_SUBTYPE_LOCATIONS.toUByte() -> SendLocationsEffect(locations)
                    BINARY_TYPE_EFFECT_SUBTYPE_OUTAGE.toUByte() -> SendOutageEffect(outage!!)
                    BINARY_TYPE_EFFECT_SUBTYPE_RESUMPTION.toUByte() -> SendResumptionEffect(date!!)
                    BINARY_TYPE_EFFECT_SUBTYPE_SEND_ACTIVITY.toUByte() -> SendActivityEffect(activity!!)
                    BINARY_TYPE_EFFECT_SUBTYPE_REQUEST_ACTIVITY_UPDATES.toUByte() -> {
                        // Throws, and so returns null, if DETECTION_INTERVAL was not decoded;
                        // VALUE cannot stand in for it, even though both are UInts.
                        RequestActivityUpdatesEffect(detectionInterval!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_SET_TRACKING.toUByte() -> {
                        SetTrackingEffect(trackingRegistration!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_SET_AVAILABILITY.toUByte() -> {
                        SetAvailabilityEffect(availabilityRegistration!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_STOP_TRACKING_WITH_OUTAGE.toUByte() -> {
                        // Needs all three fields. If subtype 0x0B arrives with a date and a source
                        // but no type, trackingChangeType!! throws and build returns null.
                        StopTrackingWithOutageEffect(date!!, trackingChangeSource!!, trackingChangeType!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_START_TRACKING_WITH_RESUMPTION.toUByte() -> {
                        // The argument list is the same as the stop case above; only the subtype
                        // code decides between the two classes.
                        StartTrackingWithResumptionEffect(date!!, trackingChangeSource!!, trackingChangeType!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_SEND_START_STATUS_UPDATE.toUByte() -> {
                        // The start and stop status updates carry only a date, just like
                        // SendResumptionEffect.
                        SendStartStatusUpdateEffect(date!!)
                    }
                    BINARY_TYPE_EFFECT_SUBTYPE_SEND_STOP_STATUS_UPDATE.toUByte() -> {
                        SendStopStatusUpdateEffect(date!!)
                    }
                    else -> null
                }
            }
        } catch (e: NullPointerException) {
            // Any NullPointerException thrown inside the try block, including one thrown from an
            // effect's own constructor, is turned into a null result in the same way as a missing
            // field.
            null
        }
    }
}
