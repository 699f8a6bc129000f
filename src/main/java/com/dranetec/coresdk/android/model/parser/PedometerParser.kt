/*
 * Converts a Pedometer to and from tagged binary fields: field 0x01 carries the step count and
 * field 0x02 the time delta, and both use uIntParser. The field map pairs each tag with a getter
 * that reads the value from a Pedometer and a setter that stores a decoded value in the builder.
 * For decoding, getDeserializationBuilder supplies a fresh builder, and build yields a Pedometer
 * only after both setters have run.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Pedometer

class PedometerParser(private val uIntParser: UIntParser) : CustomTypeParser<Pedometer, PedometerParser.DeserializationBuilder>(
    binaryType = BINARY_TYPE_PEDOMETER.toUByte()
) {

    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Both fields are read with uIntParser, so each setter gets its decoded value as a UInt.
     */
    override fun getFieldDeclarations(): Map<UByte, Field<Pedometer, *, DeserializationBuilder>> =
        mapOf(
            BINARY_FIELD_NUMBER_OF_STEPS.toUByte() to Field(
                BINARY_FIELD_NUMBER_OF_STEPS.toUByte(),
                uIntParser,
                { instance -> instance.numberOfSteps },
                { deserializer, value -> deserializer.withNumberOfSteps(value) }
            ),
            BINARY_FIELD_TIME_DELTA.toUByte() to Field(
                BINARY_FIELD_TIME_DELTA.toUByte(),
                uIntParser,
                { instance -> instance.timeDelta },
                { deserializer, value -> deserializer.withTimeDelta(value) }
            ),
        )

    /**
     * Holds decoded values as they arrive. Both start as null, so a field that never arrives
     * leaves its slot unset.
     */
    data class DeserializationBuilder(
        private var numberOfSteps: UInt? = null,
        private var timeDelta: UInt? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Pedometer> {
        fun withNumberOfSteps(numberOfSteps: UInt) = apply {
            this.numberOfSteps = numberOfSteps
        }

        fun withTimeDelta(timeDelta: UInt) = apply {
            this.timeDelta = timeDelta
        }

        // Returns null while any of the fields is still missing
        override fun build() =
            try {
                // If either field is missing, !! throws. Only steps set, for example, gives
                // timeDelta null, so build returns null.
                Pedometer(numberOfSteps!!, timeDelta!!)
            } catch (err: NullPointerException) {
                null
            }
    }

    companion object {
        /**
         * These tags key the field map and tell the two UInt fields apart, which matters because
         * both share a parser.
         */
        const val BINARY_FIELD_NUMBER_OF_STEPS: Byte = 0x01
        const val BINARY_FIELD_TIME_DELTA: Byte = 0x02
    }

}
