/*
 * Declares how a Location is split into twelve numbered binary fields and put back together, for
 * the type id passed to CustomTypeParser. Each entry in the field table ties a one-byte id from
 * the companion object to a value parser, a getter that reads that value from a Location, and a
 * setter that stores it in a DeserializationBuilder. Rebuilding a Location uses a fresh builder
 * that is filled through those setters, with build() called last. build() yields a Location only
 * once all twelve values have been set.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Location

/**
 * Each injected parser is shared by every field of its value type; for example, uShortParser
 * serves bearing, speed and batteryPercent. The field table casts each entry to Any without a
 * runtime check, so a parser's value type must match its setter's parameter. For instance,
 * dateParser has to produce Long for both recordedAt and osRecordedAt, or the mismatch surfaces
 * only when the setter runs.
 */
class LocationParser(

    private val booleanParser: BooleanParser,
    private val dateParser: DateParser,
    private val intParser: IntParser,
    private val stringParser: StringParser,
    private val uIntParser: UIntParser,
    private val uShortParser: UShortParser,

) : CustomTypeParser<Location, LocationParser.DeserializationBuilder>(
    BINARY_TYPE_LOCATION.toUByte()
) {

    /**
     * A new builder is returned on every call because the builder is mutable. Reusing one would
     * carry values from a previous Location into the next.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    // Each field is widened to Any so that all of them fit into one map.
    @Suppress("UNCHECKED_CAST")
    override fun getFieldDeclarations() = mapOf<UByte, Field<Location, Any, DeserializationBuilder>>(

        BINARY_FIELD_LATITUDE to Field(
            BINARY_FIELD_LATITUDE,
            intParser,
            { instance: Location -> instance.latitude },
            { deserializer: DeserializationBuilder, value: Int ->
                deserializer.withLatitude(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_LONGITUDE to Field(
            BINARY_FIELD_LONGITUDE,
            intParser,
            { instance: Location -> instance.longitude },
            { deserializer: DeserializationBuilder, value: Int ->
                deserializer.withLongitude(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_RECORDED_AT to Field(
            BINARY_FIELD_RECORDED_AT,
            dateParser,
            { instance: Location -> instance.recordedAt },
            { deserializer: DeserializationBuilder, value: Long ->
                deserializer.withRecordedAt(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_OS_RECORDED_AT to Field(
            BINARY_FIELD_OS_RECORDED_AT,
            dateParser,
            { instance: Location -> instance.osRecordedAt },
            { deserializer: DeserializationBuilder, value: Long ->
                deserializer.withOsRecordedAt(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_ACCURACY to Field(
            BINARY_FIELD_ACCURACY,
            uIntParser,
            { instance: Location -> instance.accuracy },
            { deserializer: DeserializationBuilder, value: UInt ->
                deserializer.withAccuracy(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_ALTITUDE to Field(
            BINARY_FIELD_ALTITUDE,
            intParser,
            { instance: Location -> instance.altitude },
            { deserializer: DeserializationBuilder, value: Int ->
                deserializer.withAltitude(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_BEARING to Field(
            BINARY_FIELD_BEARING,
            uShortParser,
            { instance: Location -> instance.bearing },
            { deserializer: DeserializationBuilder, value: UShort ->
                deserializer.withBearing(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_SPEED to Field(
            BINARY_FIELD_SPEED,
            uShortParser,
            { instance: Location -> instance.speed },
            { deserializer: DeserializationBuilder, value: UShort ->
                deserializer.withSpeed(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_BATTERY_PERCENT to Field(
            BINARY_FIELD_BATTERY_PERCENT,
            uShortParser,
            { instance: Location -> instance.batteryPercent },
            { deserializer: DeserializationBuilder, value: UShort ->
                deserializer.withBatteryPercent(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_BATTERY_STATUS to Field(
            BINARY_FIELD_BATTERY_STATUS,
            stringParser,
            { instance: Location -> instance.batteryStatus },
            { deserializer: DeserializationBuilder, value: String ->
                deserializer.withBatteryStatus(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_IS_FROM_MOCK_PROVIDER to Field(
            BINARY_FIELD_IS_FROM_MOCK_PROVIDER,
            booleanParser,
            { instance: Location -> instance.isFromMockProvider },
            { deserializer: DeserializationBuilder, value: Boolean ->
                deserializer.withIsFromMockProvider(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
        BINARY_FIELD_STEPS to Field(
            BINARY_FIELD_STEPS,
            uIntParser,
            { instance: Location -> instance.steps },
            { deserializer: DeserializationBuilder, value: UInt ->
                deserializer.withSteps(value)
            }
        ) as Field<Location, Any, DeserializationBuilder>,
    )

    /**
     * Every slot starts as null, so a field that never arrived can be told apart from one holding
     * zero, false or an empty string. Being a data class, its equality and copy cover these
     * private slots too.
     */
    data class DeserializationBuilder(

        private var latitude: Int? = null,
        private var longitude: Int? = null,
        private var recordedAt: Long? = null,
        private var osRecordedAt: Long? = null,
        private var accuracy: UInt? = null,
        private var altitude: Int? = null,
        private var bearing: UShort? = null,
        private var speed: UShort? = null,
        private var batteryPercent: UShort? = null,
        private var batteryStatus: String? = null,
        private var isFromMockProvider: Boolean? = null,
        private var steps: UInt? = null,

        ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Location> {

        // Each with* setter overwrites its slot and returns the same builder, so calls can be
        // chained. If a field is set twice, the last value wins.
        fun withLatitude(latitude: Int) = apply { this.latitude = latitude }

        fun withLongitude(longitude: Int) = apply { this.longitude = longitude }

        fun withRecordedAt(recordedAt: Long) = apply { this.recordedAt = recordedAt }

        fun withOsRecordedAt(osRecordedAt: Long) = apply { this.osRecordedAt = osRecordedAt }

        fun withAccuracy(accuracy: UInt) = apply { this.accuracy = accuracy }

        fun withAltitude(altitude: Int) = apply { this.altitude = altitude }

        fun withBearing(bearing: UShort) = apply { this.bearing = bearing }

        fun withSpeed(speed: UShort) = apply { this.speed = speed }

        fun withBatteryPercent(batteryPercent: UShort) =
            apply { this.batteryPercent = batteryPercent }

        fun withBatteryStatus(batteryStatus: String) = apply { this.batteryStatus = batteryStatus }

        fun withIsFromMockProvider(isFromMockProvider: Boolean) =
            apply { this.isFromMockProvider = isFromMockProvider }

        fun withSteps(steps: UInt) = apply { this.steps = steps }

        // Returns null when any field has not been set.
        override fun build() = try {

            // The twelve !! checks run in argument order, and the first unset slot throws. For
            // example, a builder with every value except steps gets through eleven checks, fails
            // at steps!!, and ends in the catch below.
            Location(

                latitude = latitude!!,
                longitude = longitude!!,
                recordedAt = recordedAt!!,
                osRecordedAt = osRecordedAt!!,
                accuracy = accuracy!!,
                altitude = altitude!!,
                bearing = bearing!!,
                speed = speed!!,
                batteryPercent = batteryPercent!!,
                batteryStatus = batteryStatus!!,
                isFromMockProvider = isFromMockProvider!!,
                steps = steps!!,
            )

        } catch (exception: NullPointerException) {

            // Null here means the input lacked at least one field. Callers have to treat it as an
            // incomplete record, not as a Location with default values.
            null
        }
    }

    /**
     * These ids are the keys of the field table and run from 1 to 12 with no gaps or repeats.
     * mapOf keeps only the last entry for a repeated key, so reusing a number would silently drop
     * one field, and build() would then always return null.
     */
    companion object {

        /**
         * Changing an id moves that value to a different slot in the binary form. Bytes produced
         * with the old numbering would then set the wrong builder field or none at all.
         */
        const val BINARY_FIELD_LATITUDE: UByte = 1u
        const val BINARY_FIELD_LONGITUDE: UByte = 2u
        const val BINARY_FIELD_RECORDED_AT: UByte = 3u
        const val BINARY_FIELD_OS_RECORDED_AT: UByte = 4u
        const val BINARY_FIELD_ACCURACY: UByte = 5u
        const val BINARY_FIELD_ALTITUDE: UByte = 6u
        const val BINARY_FIELD_BEARING: UByte = 7u
        const val BINARY_FIELD_SPEED: UByte = 8u
        const val BINARY_FIELD_BATTERY_PERCENT: UByte = 9u
        const val BINARY_FIELD_BATTERY_STATUS: UByte = 10u
        const val BINARY_FIELD_IS_FROM_MOCK_PROVIDER: UByte = 11u
        const val BINARY_FIELD_STEPS: UByte = 12u

    }
}
