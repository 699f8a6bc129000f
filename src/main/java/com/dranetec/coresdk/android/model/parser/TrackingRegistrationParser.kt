/*
 * Serializes TrackingRegistration as two fields: a Boolean under id 1 and a date under id 2. Each
 * field pairs a sub-parser, a property getter for writing, and a builder setter for reading. The
 * builder collects both fields in any order.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.TrackingRegistration

class TrackingRegistrationParser(private val booleanParser: BooleanParser, private val dateParser: DateParser):
    CustomTypeParser<TrackingRegistration, TrackingRegistrationParser.DeserializationBuilder>(BINARY_TYPE_TRACKING_REGISTRATION.toUByte()) {

    companion object {
        const val BINARY_FIELD_TRACKING: UByte = 1u
        const val BINARY_FIELD_DATE: UByte = 2u
    }

    override fun getFieldDeclarations() = mapOf(
            (BINARY_FIELD_TRACKING to Field(BINARY_FIELD_TRACKING, booleanParser,
                TrackingRegistration::tracking, DeserializationBuilder::withTracking)),
            (BINARY_FIELD_DATE to Field(BINARY_FIELD_DATE, dateParser,
                TrackingRegistration::date, DeserializationBuilder::withDate))
        )

    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Both slots start null, so each builder returned by getDeserializationBuilder begins empty.
     */
    data class DeserializationBuilder(
        private var tracking: Boolean? = null,
        private var date: Long? = null
    ): com.dranetec.coresdk.android.model.parser.DeserializationBuilder<TrackingRegistration>{

        fun withTracking(tracking: Boolean): DeserializationBuilder = apply {
            this.tracking = tracking
        }

        // The date is carried as a Long.
        fun withDate(date: Long): DeserializationBuilder = apply {
            this.date = date
        }

        // Yields null while any field is still missing
        override fun build(): TrackingRegistration? {
            return try {
                // If tracking is null, its !! throws before date is checked, so a missing field of
                // either kind ends in the catch.
                TrackingRegistration(tracking!!, date!!)
            }catch (e: NullPointerException){
                null
            }
        }
    }
}
