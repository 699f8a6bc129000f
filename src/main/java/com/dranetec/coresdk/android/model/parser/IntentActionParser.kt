/*
 * Describes the binary layout of IntentAction as three fields, each handled by its own injected
 * parser. The class registers under the type id BINARY_TYPE_INTENT_ACTION and declares a map from
 * field id to a Field. Each Field pairs a sub-parser with a getter that reads the value from an
 * IntentAction and an updater that stores a decoded value into a DeserializationBuilder. Decoded
 * fields can reach the builder in any order, and build yields an IntentAction only once tracking,
 * availability and the intent change are all set.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.IntentAction
import com.dranetec.coresdk.android.model.IntentChange
import com.dranetec.coresdk.android.model.TrackingRegistration

class IntentActionParser(
    private val availabilityRegistrationParser: AvailabilityRegistrationParser,
    private val intentChangeParser: IntentChangeParser,
    private val trackingRegistrationParser: TrackingRegistrationParser
) : CustomTypeParser<IntentAction, IntentActionParser.DeserializationBuilder>(BINARY_TYPE_INTENT_ACTION.toUByte()) {

    /**
     * Collects decoded field values; each setter mutates this instance and returns it, so calls
     * chain and a later call for the same field overwrites the earlier value.
     */
    data class DeserializationBuilder(
        private var currentTracking: TrackingRegistration? = null,
        private var currentAvailability: AvailabilityRegistration? = null,
        private var intentChange: IntentChange? = null,
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<IntentAction> {
        fun withCurrentTracking(currentTracking: TrackingRegistration): DeserializationBuilder =
            apply { this.currentTracking = currentTracking }

        fun withCurrentAvailability(currentAvailability: AvailabilityRegistration): DeserializationBuilder =
            apply { this.currentAvailability = currentAvailability }

        fun withIntentChange(intentChange: IntentChange): DeserializationBuilder =
            apply { this.intentChange = intentChange }

        // Returns null while any of the fields has not been set yet.
        override fun build(): IntentAction? {
            // An unset field makes !! throw NullPointerException, which is caught here and turned
            // into null instead of being propagated.
            return try {
                IntentAction(
                    currentTracking = currentTracking!!,
                    currentAvailability = currentAvailability!!,
                    intentChange = intentChange!!,
                )
            } catch (ignored: NullPointerException) {
                null
            }
        }
    }

    /**
     * Each call returns a new builder with all three fields null.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Each key repeats its entry's binaryId, so a lookup by id and the Field's own id agree.
     */
    override fun getFieldDeclarations() =
        mapOf<UByte, Field<IntentAction, *, DeserializationBuilder>>(
            BINARY_FIELD_CURRENT_TRACKING to Field<IntentAction, TrackingRegistration,
                    DeserializationBuilder>(
                binaryId = BINARY_FIELD_CURRENT_TRACKING,
                parser = trackingRegistrationParser,
                getter = { it.currentTracking },
                deserializerUpdater = { builder, value -> builder.withCurrentTracking(value) }
            ),
            BINARY_FIELD_CURRENT_AVAILABILITY to Field<IntentAction, AvailabilityRegistration,
                    DeserializationBuilder>(
                binaryId = BINARY_FIELD_CURRENT_AVAILABILITY,
                parser = availabilityRegistrationParser,
                getter = { it.currentAvailability },
                deserializerUpdater = { builder, value -> builder.withCurrentAvailability(value) }
            ),
            BINARY_FIELD_INTENT_CHANGE to Field<IntentAction, IntentChange, DeserializationBuilder>(
                binaryId = BINARY_FIELD_INTENT_CHANGE,
                parser = intentChangeParser,
                getter = { it.intentChange },
                deserializerUpdater = { builder, value -> builder.withIntentChange(value) }
            ),
        )


    /**
     * Field ids used as map keys; they must stay distinct, since mapOf keeps only the last entry
     * for a duplicate key.
     */
    companion object {
        const val BINARY_FIELD_CURRENT_TRACKING: UByte = 1u
        const val BINARY_FIELD_CURRENT_AVAILABILITY: UByte = 2u
        const val BINARY_FIELD_INTENT_CHANGE: UByte = 3u
    }
}
