/*
 * Converts an OSActivity to and from a tagged binary form through a table of numbered fields. Each
 * Field in the table names a parser (dateParser for the time, intParser for the eight
 * confidences), a lambda that reads the value off an instance, and a builder setter that receives
 * the decoded value. getDeserializationBuilder supplies an empty builder, the with-methods fill it
 * one field at a time, and build turns it into an OSActivity only once all nine values are
 * present.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.OSActivity

// 0x96 is the binary type tag of an OS activity (-106 as a signed byte)
class OSActivityParser(private val dateParser: DateParser,
                                private val intParser: IntParser) :
        CustomTypeParser<OSActivity, OSActivityParser.DeserializationBuilder>(BINARY_TYPE_OS_ACTIVTY.toUByte()) {

    /**
     * Field numbers 1 to 9 serve both as map keys and as each Field's own number, so they must
     * stay unique: with a duplicate key, mapOf keeps only the last entry.
     */
    companion object {
        const val BINARY_FIELD_TIME: UByte = 1u
        const val BINARY_FIELD_IN_VEHICLE_CONFIDENCE: UByte = 2u
        const val BINARY_FIELD_ON_BICYCLE_CONFIDENCE: UByte = 3u
        const val BINARY_FIELD_ON_FOOT_CONFIDENCE: UByte = 4u
        const val BINARY_FIELD_RUNNING_CONFIDENCE: UByte = 5u
        const val BINARY_FIELD_STILL_CONFIDENCE: UByte = 6u
        const val BINARY_FIELD_TILTING_CONFIDENCE: UByte = 7u
        const val BINARY_FIELD_UNKNOWN_CONFIDENCE: UByte = 8u
        const val BINARY_FIELD_WALKING_CONFIDENCE: UByte = 9u
    }

    /**
     * Each key must equal the number passed to its Field, and each parser must produce the type
     * its setter takes (a Long for time, an Int for each confidence). The `out Any` projection
     * hides these types, so the compiler will not catch a mismatch. The map is rebuilt on every
     * call.
     */
    override fun getFieldDeclarations() =
        mapOf<UByte,Field<OSActivity, out Any, DeserializationBuilder>>(
            BINARY_FIELD_TIME to Field(BINARY_FIELD_TIME, dateParser, { instance -> instance.time }, DeserializationBuilder::withTime),
            BINARY_FIELD_IN_VEHICLE_CONFIDENCE to Field(BINARY_FIELD_IN_VEHICLE_CONFIDENCE, intParser, { instance -> instance.inVehicleConfidence }, DeserializationBuilder::withInVehicleConfidence),
            BINARY_FIELD_ON_BICYCLE_CONFIDENCE to Field(BINARY_FIELD_ON_BICYCLE_CONFIDENCE, intParser, { instance -> instance.onBicycleConfidence }, DeserializationBuilder::withOnBicycleConfidence),
            BINARY_FIELD_ON_FOOT_CONFIDENCE to Field(BINARY_FIELD_ON_FOOT_CONFIDENCE, intParser, { instance -> instance.onFootConfidence }, DeserializationBuilder::withOnFootConfidence),
            BINARY_FIELD_RUNNING_CONFIDENCE to Field(BINARY_FIELD_RUNNING_CONFIDENCE, intParser, { instance -> instance.runningConfidence }, DeserializationBuilder::withRunningConfidence),
            BINARY_FIELD_STILL_CONFIDENCE to Field(BINARY_FIELD_STILL_CONFIDENCE, intParser, { instance -> instance.stillConfidence }, DeserializationBuilder::withStillConfidence),
            BINARY_FIELD_TILTING_CONFIDENCE to Field(BINARY_FIELD_TILTING_CONFIDENCE, intParser, { instance -> instance.tiltingConfidence }, DeserializationBuilder::withTiltingConfidence),
            BINARY_FIELD_UNKNOWN_CONFIDENCE to Field(BINARY_FIELD_UNKNOWN_CONFIDENCE, intParser, { instance -> instance.unknownConfidence }, DeserializationBuilder::withUnknownConfidence),
            BINARY_FIELD_WALKING_CONFIDENCE to Field(BINARY_FIELD_WALKING_CONFIDENCE, intParser, { instance -> instance.walkingConfidence }, DeserializationBuilder::withWalkingConfidence)
    )

    /**
     * A new builder on each call means values set while decoding one object are not carried into
     * the next.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Every property starts as null, which build reads as "not yet decoded".
     */
    data class DeserializationBuilder(
            private var time: Long? = null,
            private var inVehicleConfidence: Int? = null,
            private var onBicycleConfidence: Int? = null,
            private var onFootConfidence: Int? = null,
            private var runningConfidence: Int? = null,
            private var stillConfidence: Int? = null,
            private var tiltingConfidence: Int? = null,
            private var unknownConfidence: Int? = null,
            private var walkingConfidence: Int? = null)
        : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<OSActivity>
    {
        // Each setter returns the same builder through apply so calls can be chained. Setting a
        // field twice keeps only the later value.
        fun withTime(time: Long) = apply { this.time = time }
        fun withInVehicleConfidence(inVehicleConfidence: Int) = apply { this.inVehicleConfidence = inVehicleConfidence }
        fun withOnBicycleConfidence(onBicycleConfidence: Int) = apply { this.onBicycleConfidence = onBicycleConfidence }
        fun withOnFootConfidence(onFootConfidence: Int) = apply { this.onFootConfidence = onFootConfidence }
        fun withRunningConfidence(runningConfidence: Int) = apply { this.runningConfidence = runningConfidence }
        fun withStillConfidence(stillConfidence: Int) = apply { this.stillConfidence = stillConfidence }
        fun withTiltingConfidence(tiltingConfidence: Int) = apply { this.tiltingConfidence = tiltingConfidence }
        fun withUnknownConfidence(unknownConfidence: Int) = apply { this.unknownConfidence = unknownConfidence }
        fun withWalkingConfidence(walkingConfidence: Int) = apply { this.walkingConfidence = walkingConfidence }

        // Returns null when any field has not been read
        override fun build(): OSActivity? =
            try {
                // Each !! throws on the first unset property. For example, with time and seven
                // confidences set but walkingConfidence missing, the last !! throws and the catch
                // below turns that into null. The argument order must match OSActivity's
                // constructor.
                OSActivity(time!!, inVehicleConfidence!!, onBicycleConfidence!!,
                        onFootConfidence!!, runningConfidence!!, stillConfidence!!,
                        tiltingConfidence!!, unknownConfidence!!, walkingConfidence!!)
            } catch (e: NullPointerException) {
                // Only NullPointerException is caught here, so any other exception thrown while
                // constructing OSActivity propagates to the caller.
                null
            }
    }
}
