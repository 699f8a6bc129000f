/*
 * Maps an OSLocation to and from the binary custom-type format by declaring, for each of its eight
 * properties, a one-byte field id, the value parser for its type, the getter that reads it and a
 * setter lambda that stores it. The parser identifies itself to CustomTypeParser with
 * BINARY_TYPE_OS_LOCATION as its type tag. Each call to getDeserializationBuilder hands out a
 * fresh DeserializationBuilder. The setter lambdas fill that builder, and build yields an
 * OSLocation only once every property has been supplied.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.OSLocation

/**
 * The four injected parsers cover every property type of OSLocation: Double, Long time, Float and
 * Boolean.
 */
class OSLocationParser(
    private val booleanParser: BooleanParser,
    private val dateParser: DateParser,
    private val doubleParser: DoubleParser,
    private val floatParser: FloatParser
) :
    CustomTypeParser<
            OSLocation,
            OSLocationParser.DeserializationBuilder>(BINARY_TYPE_OS_LOCATION.toUByte()) {

    /**
     * Field ids are Byte constants converted with toUByte when used as map keys. They must stay
     * distinct, because mapOf keeps only the last entry for a repeated key and a field would
     * silently vanish.
     */
    companion object {
        const val BINARY_FIELD_LATITUDE: Byte = 1
        const val BINARY_FIELD_LONGITUDE: Byte = 2
        const val BINARY_FIELD_ACCURACY: Byte = 3
        const val BINARY_FIELD_TIME: Byte = 4
        const val BINARY_FIELD_ALTITUDE: Byte = 5
        const val BINARY_FIELD_BEARING: Byte = 6
        const val BINARY_FIELD_SPEED: Byte = 7
        const val BINARY_FIELD_IS_FROM_MOCK_PROVIDER: Byte = 8
    }

    /**
     * Every property starts as null and means "not yet read". Each property is private, so the
     * with* setters are the only way to fill it.
     */
    data class DeserializationBuilder(
        private var latitude: Double? = null,
        private var longitude: Double? = null,
        private var accuracy: Double? = null,
        private var time: Long? = null,
        private var altitude: Double? = null,
        private var bearing: Float? = null,
        private var speed: Float? = null,
        private var isFromMockProvider: Boolean? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<OSLocation> {

        /**
         * Each setter overwrites the stored value and returns the same builder, so a field met
         * twice keeps its last value.
         */
        fun withLatitude(latitude: Double) = apply { this.latitude = latitude }
        fun withLongitude(longitude: Double) = apply { this.longitude = longitude }
        fun withAccuracy(accuracy: Double) = apply { this.accuracy = accuracy }
        fun withTime(time: Long) = apply { this.time = time }
        fun withAltitude(altitude: Double) = apply { this.altitude = altitude }
        fun withBearing(bearing: Float) = apply { this.bearing = bearing }
        fun withSpeed(speed: Float) = apply { this.speed = speed }
        fun withIsFromMockProvider(isFromMockProvider: Boolean) =
            apply { this.isFromMockProvider = isFromMockProvider }

        /**
         * All eight properties are mandatory. For example, if fields 1 to 7 arrive but field 8
         * never does, isFromMockProvider stays null, its !! throws, and build returns null.
         */
        override fun build(): OSLocation? = try {
            OSLocation(
                latitude!!,
                longitude!!,
                accuracy!!,
                time!!,
                altitude!!,
                bearing!!,
                speed!!,
                isFromMockProvider!!
            )
        } catch (e: NullPointerException) {
            // Any NullPointerException raised while constructing, including one from inside the
            // OSLocation constructor, is turned into a null result rather than propagated.
            null
        }

    }

    /**
     * A new builder per call keeps values collected for one location from leaking into the next.
     */
    override fun getDeserializationBuilder(): OSLocationParser.DeserializationBuilder
        = DeserializationBuilder()
    /**
     * Each key equals the id passed to its Field, and the parser fixes the value type the setter
     * receives. doubleParser gives Double, dateParser gives the Long stored as time, floatParser
     * gives Float for bearing and speed, and booleanParser gives Boolean.
     */
    override fun getFieldDeclarations(): Map<UByte, CustomTypeParser.Field<OSLocation, out Any, DeserializationBuilder>>
        = mapOf(
            BINARY_FIELD_LATITUDE.toUByte() to
                    Field(
                        BINARY_FIELD_LATITUDE.toUByte(),
                        doubleParser,
                        OSLocation::latitude,
                        { deserializer, value ->
                            deserializer.withLatitude(value)
                        }),

            BINARY_FIELD_LONGITUDE.toUByte() to
                    Field(
                        BINARY_FIELD_LONGITUDE.toUByte(),
                        doubleParser,
                        OSLocation::longitude,
                        { deserializer, value ->
                            deserializer.withLongitude(value)
                        }),

            BINARY_FIELD_ACCURACY.toUByte() to
                    Field(
                        BINARY_FIELD_ACCURACY.toUByte(),
                        doubleParser,
                        OSLocation::accuracy,
                        { deserializer, value ->
                            deserializer.withAccuracy(value)
                        }),

            BINARY_FIELD_TIME.toUByte() to
                    Field(
                        BINARY_FIELD_TIME.toUByte(),
                        dateParser,
                        OSLocation::time,
                        { deserializer, value ->
                            deserializer.withTime(value)
                        }),

            BINARY_FIELD_ALTITUDE.toUByte() to
                    Field(
                        BINARY_FIELD_ALTITUDE.toUByte(),
                        doubleParser,
                        OSLocation::altitude,
                        { deserializer, value ->
                            deserializer.withAltitude(value)
                        }),

            BINARY_FIELD_BEARING.toUByte() to
                    Field(
                        BINARY_FIELD_BEARING.toUByte(),
                        floatParser,
                        OSLocation::bearing,
                        { deserializer, value ->
                            deserializer.withBearing(value)
                        }),

            BINARY_FIELD_SPEED.toUByte() to
                    Field(
                        BINARY_FIELD_SPEED.toUByte(),
                        floatParser,
                        OSLocation::speed,
                        { deserializer, value ->
                            deserializer.withSpeed(value)
                        }),

            BINARY_FIELD_IS_FROM_MOCK_PROVIDER.toUByte() to
                    Field(
                        BINARY_FIELD_IS_FROM_MOCK_PROVIDER.toUByte(),
                        booleanParser,
                        OSLocation::isFromMockProvider,
                        { deserializer, value ->
                            deserializer.withIsFromMockProvider(value)
                        })

        )
}
