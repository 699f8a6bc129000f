/*
 * Maps an AvailabilityRegistration to two binary fields: id 1 holds the available flag handled by
 * the boolean parser, and id 2 holds the date as a Long handled by the date parser. Decoding fills
 * a fresh builder on each call, and build yields a registration only when both fields were set.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.AvailabilityRegistration

class AvailabilityRegistrationParser(private val booleanParser: BooleanParser, private val dateParser: DateParser)
    : CustomTypeParser<AvailabilityRegistration,
        AvailabilityRegistrationParser.DeserializationBuilder>(
    BINARY_TYPE_AVAILABILITY_REGISTRATION.toUByte()) {
    companion object {
        const val BINARY_FIELD_AVAILABLE:UByte = 1u
        const val BINARY_FIELD_DATE:UByte = 2u

    }

    /**
     * The map keys repeat the ids given to each Field, so both must be changed together.
     */
    override fun getFieldDeclarations(): Map<UByte, Field<AvailabilityRegistration, *, DeserializationBuilder>> {
        return mapOf(BINARY_FIELD_AVAILABLE to Field(BINARY_FIELD_AVAILABLE,booleanParser, { registration -> registration.available },
            { builder, value -> builder.withAvailable(value) }),
            BINARY_FIELD_DATE to Field(BINARY_FIELD_DATE,dateParser, { registration -> registration.date },
                { builder, value -> builder.withDate(value) }))

    }

    override fun getDeserializationBuilder(): DeserializationBuilder {
        return DeserializationBuilder()
    }

    data class DeserializationBuilder(private var available: Boolean? = null, private var date: Long? = null) :  com.dranetec.coresdk.android.model.parser.DeserializationBuilder<AvailabilityRegistration>{
        fun withAvailable(value: Boolean): DeserializationBuilder {
            this.available = value
            return this
        }

        fun withDate(value: Long): DeserializationBuilder {
            this.date = value
            return this
        }

        /**
         * Both fields are required; for example, a stream that set only the date leaves available
         * null, so the !! throws and null is returned.
         */
        override fun build(): AvailabilityRegistration? {
            return try {
                AvailabilityRegistration(available!!, date!!)
            } catch (e: NullPointerException) {
                null
            }
        }

    }
}
