/*
 * Maps every IntentChange subtype to and from up to three binary fields: a subtype code, a
 * tracking registration and an availability registration. When writing, the field getters call
 * getType, getTrackingRegistration and getAvailabilityRegistration on the change; the registration
 * getters give null when the subtype lacks that registration. When reading, each decoded field
 * value is passed to its updater, which stores it in a DeserializationBuilder. build then uses the
 * stored code to pick the subtype. Adding a subtype means updating the three when blocks here and
 * the branch list in build together.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.IntentChange
import com.dranetec.coresdk.android.model.PushAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingIntentChange
import com.dranetec.coresdk.android.model.SdkAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SdkTrackingIntentChange
import com.dranetec.coresdk.android.model.SettingsAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingIntentChange
import com.dranetec.coresdk.android.model.TrackingRegistration

class IntentChangeParser(
    private val availabilityRegistrationParser: AvailabilityRegistrationParser,
    private val trackingRegistrationParser: TrackingRegistrationParser,
    private val uByteParser: UByteParser
) : CustomTypeParser<IntentChange, IntentChangeParser.DeserializationBuilder>(BINARY_TYPE_INTENT_CHANGE.toUByte()) {

    /**
     * Subtype codes 1 to 8 are values carried inside the subtype field, while field ids 1 to 3 key
     * the field map, so the matching numbers do not clash.
     */
    companion object {
        const val BINARY_TYPE_INTENT_CHANGE_SDK_TRACKING: Byte = 1
        const val BINARY_TYPE_INTENT_CHANGE_SDK_AVAILABILITY: Byte = 2
        const val BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING: Byte = 3
        const val BINARY_TYPE_INTENT_CHANGE_SETTINGS_AVAILABILITY: Byte = 4
        const val BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING_AVAILABILITY: Byte = 5
        const val BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING: Byte = 6
        const val BINARY_TYPE_INTENT_CHANGE_PUSH_AVAILABILITY: Byte = 7
        const val BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING_AVAILABILITY: Byte = 8
        const val BINARY_FIELD_SUBTYPE: Byte = 1
        const val BINARY_FIELD_TRACKING_REGISTRATION: Byte = 2
        const val BINARY_FIELD_AVAILABILITY_REGISTRATION: Byte = 3
    }

    /**
     * Returns a new builder on each call, so values set on one builder are never seen by a builder
     * from another call.
     */
    override fun getDeserializationBuilder(): DeserializationBuilder {
        return DeserializationBuilder()
    }

    /**
     * Each map key equals its Field's own id. Getters supply values when writing, and updaters
     * fill the builder when reading.
     */
    override fun getFieldDeclarations(): Map<UByte, Field<IntentChange, *, DeserializationBuilder>> {
        return mapOf(
            BINARY_FIELD_SUBTYPE.toUByte() to Field(
                BINARY_FIELD_SUBTYPE.toUByte(),
                uByteParser,
                getter = {
                    getType(it).toUByte()
                },
                deserializerUpdater = { deserializationBuilder, value ->
                    deserializationBuilder.withType(value)
                }
            ),
            BINARY_FIELD_TRACKING_REGISTRATION.toUByte() to Field(
                BINARY_FIELD_TRACKING_REGISTRATION.toUByte(),
                trackingRegistrationParser,
                getter = {
                    getTrackingRegistration(it)
                },
                deserializerUpdater = { deserializationBuilder, value ->
                    deserializationBuilder.withTrackingRegistration(value)
                }
            ),
            BINARY_FIELD_AVAILABILITY_REGISTRATION.toUByte() to Field(
                BINARY_FIELD_AVAILABILITY_REGISTRATION.toUByte(),
                availabilityRegistrationParser,
                getter = {
                    getAvailabilityRegistration(it)
                },
                deserializerUpdater = { deserializationBuilder, value ->
                    deserializationBuilder.withAvailabilityRegistration(value)
                }
            )
        )
    }

    /**
     * This when has no else branch, so a new IntentChange subtype will not compile until it is
     * given a code here.
     */
    private fun getType(change: IntentChange): Byte {
        return when (change) {
            is SdkTrackingIntentChange -> BINARY_TYPE_INTENT_CHANGE_SDK_TRACKING
            is SdkAvailabilityIntentChange -> BINARY_TYPE_INTENT_CHANGE_SDK_AVAILABILITY
            is SettingsTrackingIntentChange -> BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING
            is SettingsAvailabilityIntentChange -> BINARY_TYPE_INTENT_CHANGE_SETTINGS_AVAILABILITY
            is SettingsTrackingAvailabilityIntentChange -> BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING_AVAILABILITY
            is PushTrackingIntentChange -> BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING
            is PushAvailabilityIntentChange -> BINARY_TYPE_INTENT_CHANGE_PUSH_AVAILABILITY
            is PushTrackingAvailabilityIntentChange -> BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING_AVAILABILITY
        }
    }

    /**
     * Five subtypes carry an availability registration. The three tracking-only subtypes give
     * null.
     */
    private fun getAvailabilityRegistration(change: IntentChange): AvailabilityRegistration? {
        return when (change) {
            is SdkTrackingIntentChange -> null
            is SdkAvailabilityIntentChange -> change.availabilityRegistration
            is SettingsTrackingIntentChange -> null
            is SettingsAvailabilityIntentChange -> change.availabilityRegistration
            is SettingsTrackingAvailabilityIntentChange -> change.availabilityRegistration
            is PushTrackingIntentChange -> null
            is PushAvailabilityIntentChange -> change.availabilityRegistration
            is PushTrackingAvailabilityIntentChange -> change.availabilityRegistration
        }
    }

    /**
     * Mirrors getAvailabilityRegistration: the five tracking-bearing subtypes return their
     * registration, and the three availability-only subtypes give null.
     */
    private fun getTrackingRegistration(change: IntentChange): TrackingRegistration? {
        return when (change) {
            is SdkTrackingIntentChange -> change.trackingRegistration
            is SdkAvailabilityIntentChange -> null
            is SettingsTrackingIntentChange -> change.trackingRegistration
            is SettingsAvailabilityIntentChange -> null
            is SettingsTrackingAvailabilityIntentChange -> change.trackingRegistration
            is PushTrackingIntentChange -> change.trackingRegistration
            is PushAvailabilityIntentChange -> null
            is PushTrackingAvailabilityIntentChange -> change.trackingRegistration
        }
    }

    /**
     * All fields start null and are set by the field updaters, in whatever order the fields are
     * decoded. build checks which ones are needed only after all of them are set.
     */
    data class DeserializationBuilder(
        private var type: UByte? = null,
        private var availabilityRegistration: AvailabilityRegistration? = null,
        private var trackingRegistration: TrackingRegistration? = null,
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<IntentChange> {
        /**
         * Each with method overwrites the stored value and returns the same builder, so if a field
         * is decoded twice, the last value wins.
         */
        fun withType(type: UByte): DeserializationBuilder {
            this.type = type
            return this
        }

        fun withAvailabilityRegistration(availabilityRegistration: AvailabilityRegistration): DeserializationBuilder {
            this.availabilityRegistration = availabilityRegistration
            return this
        }

        fun withTrackingRegistration(trackingRegistration: TrackingRegistration): DeserializationBuilder {
            this.trackingRegistration = trackingRegistration
            return this
        }

        // Missing fields required by the subtype make the result null.
        override fun build(): IntentChange? {
            // Every `!!` below throws NullPointerException when a needed registration was never
            // set. The catch turns that into null. For example, type 5 with only a tracking
            // registration gives null, not an exception.
            return try {
                // A missing type makes the subject null, and a code outside 1 to 8 such as 9
                // matches no branch, so both reach else and give null.
                when (type?.toInt()) {
                    BINARY_TYPE_INTENT_CHANGE_SDK_TRACKING.toInt() -> SdkTrackingIntentChange(trackingRegistration!!)
                    BINARY_TYPE_INTENT_CHANGE_SDK_AVAILABILITY.toInt() -> SdkAvailabilityIntentChange(availabilityRegistration!!)
                    BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING.toInt() -> SettingsTrackingIntentChange(
                        trackingRegistration!!
                    )
                    BINARY_TYPE_INTENT_CHANGE_SETTINGS_AVAILABILITY.toInt() -> SettingsAvailabilityIntentChange(
                        availabilityRegistration!!
                    )
                    // The combined subtypes need both registrations, tracking first and then
                    // availability, so missing either one gives null.
                    BINARY_TYPE_INTENT_CHANGE_SETTINGS_TRACKING_AVAILABILITY.toInt() -> SettingsTrackingAvailabilityIntentChange(
                        trackingRegistration!!,
                        availabilityRegistration!!
                    )
                    BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING.toInt() -> PushTrackingIntentChange(trackingRegistration!!)
                    BINARY_TYPE_INTENT_CHANGE_PUSH_AVAILABILITY.toInt() -> PushAvailabilityIntentChange(
                        availabilityRegistration!!
                    )
                    BINARY_TYPE_INTENT_CHANGE_PUSH_TRACKING_AVAILABILITY.toInt() -> PushTrackingAvailabilityIntentChange(
                        trackingRegistration!!, availabilityRegistration!!
                    )
                    else -> null
                }
            } catch (e: NullPointerException) {
                null
            }
        }
    }
}
