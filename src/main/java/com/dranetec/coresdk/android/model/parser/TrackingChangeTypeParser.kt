/*
 * Converts TrackingChangeType values to and from a one-byte code under the
 * BINARY_TYPE_TRACKING_CHANGE_TYPE type id. Writing goes from getTypeValue to a single UByteParser
 * field with id 1. Reading goes through the builder's withValue and then build. The codes 1 and 2
 * must match in both directions.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.TrackingChangeType

class TrackingChangeTypeParser(private val uByteParser: UByteParser) :
    CustomTypeParser<TrackingChangeType, TrackingChangeTypeParser.DeserializationBuilder>(
        BINARY_TYPE_TRACKING_CHANGE_TYPE.toUByte()
    ) {

    companion object {
        const val BINARY_FIELD_VALUE: UByte = 1u
        const val BINARY_VALUE_TRACKING: UByte = 1u
        const val BINARY_VALUE_AVAILABILITY: UByte = 2u
    }

    override fun getFieldDeclarations() = mapOf(
            (BINARY_FIELD_VALUE to Field(BINARY_FIELD_VALUE, uByteParser, this::getTypeValue, DeserializationBuilder::withValue))
        )

    override fun getDeserializationBuilder() = DeserializationBuilder()

    data class DeserializationBuilder(private var value: TrackingChangeType?=null):
        com.dranetec.coresdk.android.model.parser.DeserializationBuilder<TrackingChangeType>{

        // Any byte other than 1 or 2, such as 3 or 0, leaves value null, so build returns null.
        fun withValue(value: UByte): DeserializationBuilder = apply {
            this.value = when (value){
                BINARY_VALUE_TRACKING -> TrackingChangeType.TRACKING
                BINARY_VALUE_AVAILABILITY -> TrackingChangeType.AVAILABILITY
                else -> null
            }
        }

        // Also null if withValue was never called.
        override fun build(): TrackingChangeType? {
            return value
        }
    }

    private fun getTypeValue(type: TrackingChangeType): UByte {
        // This when is exhaustive without else, so a new enum constant forces a code to be added
        // here.
        return when(type){
            TrackingChangeType.TRACKING -> BINARY_VALUE_TRACKING
            TrackingChangeType.AVAILABILITY -> BINARY_VALUE_AVAILABILITY
        }
    }
}
