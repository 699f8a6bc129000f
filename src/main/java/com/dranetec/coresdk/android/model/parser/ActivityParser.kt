/*
 * Declares how an Activity maps to binary fields: ids 1 to 3 carry the value string, the
 * recorded-at Long and an optional Pedometer, each through an injected parser. Decoded values go
 * into a fresh builder through its chaining setters, and build assembles the Activity.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Activity
import com.dranetec.coresdk.android.model.Pedometer

class ActivityParser(
    private val dateParser: DateParser, private val pedometerParser: PedometerParser,
    private val stringParser: StringParser
) :
    CustomTypeParser<Activity, ActivityParser.DeserializationBuilder>(BINARY_TYPE_ACTIVITY.toUByte()) {

    /**
     * Field ids must stay unique here and must equal both their map key and the id passed to their
     * Field.
     */
    companion object {
        const val BINARY_FIELD_ACTIVITY_VALUE: UByte = 1u
        const val BINARY_FIELD_ACTIVITY_RECORDED_AT: UByte = 2u
        const val BINARY_FIELD_ACTIVITY_PEDOMETER: UByte = 3u
    }

    override fun getDeserializationBuilder(): DeserializationBuilder {
        return ActivityParser.DeserializationBuilder()
    }

    /**
     * Each Field pairs a parser with a getter that reads the property from an Activity and a
     * setter that stores a decoded value in the builder, so their types must agree; for example,
     * dateParser must yield the Long that withRecordedAt takes.
     */
    override fun getFieldDeclarations():
                                          Map<UByte, Field<Activity, *, DeserializationBuilder>> {
        return mapOf(
            BINARY_FIELD_ACTIVITY_VALUE to Field(
                BINARY_FIELD_ACTIVITY_VALUE, stringParser, { activity -> activity.value },
                { builder, value ->
                    builder.withValue(value)
                }),
            BINARY_FIELD_ACTIVITY_RECORDED_AT to Field(
                BINARY_FIELD_ACTIVITY_RECORDED_AT, dateParser, { activity -> activity.recordedAt },
                { builder, value -> builder.withRecordedAt(value) }),
            BINARY_FIELD_ACTIVITY_PEDOMETER to Field(
                BINARY_FIELD_ACTIVITY_PEDOMETER, pedometerParser, { activity -> activity.pedometer },
                { builder, value -> builder.withPedometer(value) })
        )
    }


    data class DeserializationBuilder(
        private var value: String? = null,
        private var recordedAt: Long? = null,
        private var pedometer: Pedometer? = null
    ) :
        com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Activity> {
        fun withValue(value: String): DeserializationBuilder {
            this.value = value
            return this
        }

        fun withRecordedAt(recordedAt: Long): DeserializationBuilder {
            this.recordedAt = recordedAt
            return this
        }

        fun withPedometer(pedometer: Pedometer): DeserializationBuilder {
            this.pedometer = pedometer
            return this
        }

        /**
         * If value or recordedAt is still null, its !! throws and null is returned instead of an
         * Activity, while a null pedometer passes through unchanged.
         */
        override fun build(): Activity? {
            return try {
                Activity(value!!, recordedAt!!, pedometer)
            } catch (e: NullPointerException) {
                return null
            }
        }

    }

}
