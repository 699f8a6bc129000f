/*
 * Converts TrackingChangeSource values to and from a one-byte code for the binary format, under
 * the BINARY_TYPE_TRACKING_CHANGE_SOURCE type id. On write, getTypeValue turns the enum into its
 * code, and the single field with id 1 carries that code through the UByteParser. On read,
 * withValue on a fresh builder maps the byte back, and build returns the result. The codes in
 * getTypeValue and withValue must stay in step.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.TrackingChangeSource

class TrackingChangeSourceParser(private val uByteParser: UByteParser) :
    CustomTypeParser<TrackingChangeSource, TrackingChangeSourceParser.DeserializationBuilder>(
        BINARY_TYPE_TRACKING_CHANGE_SOURCE.toUByte()
    ) {

    companion object {
        /**
         * The field id reuses the number 1, but it keys the field map and is not a payload code.
         */
        const val BINARY_FIELD_VALUE: UByte = 1u
        const val BINARY_VALUE_SDK: UByte = 1u
        const val BINARY_VALUE_PUSH: UByte = 2u
        const val BINARY_VALUE_SETTINGS: UByte = 3u
    }

    override fun getFieldDeclarations() = mapOf(
            (BINARY_FIELD_VALUE to Field(BINARY_FIELD_VALUE, uByteParser, this::getTypeValue, DeserializationBuilder::withValue))
        )

    override fun getDeserializationBuilder() = DeserializationBuilder()

    data class DeserializationBuilder(private var value: TrackingChangeSource?=null):
        com.dranetec.coresdk.android.model.parser.DeserializationBuilder<TrackingChangeSource>{

        fun withValue(value: UByte): DeserializationBuilder = apply {
            // An unknown byte such as 7 sets value to null, so build returns null rather than
            // throwing; a later call replaces an earlier value.
            this.value = when (value){
                BINARY_VALUE_SDK -> TrackingChangeSource.SDK
                BINARY_VALUE_PUSH -> TrackingChangeSource.PUSH
                BINARY_VALUE_SETTINGS -> TrackingChangeSource.SETTINGS
                else -> null
            }
        }

        // Also null when withValue was never called.
        override fun build(): TrackingChangeSource? {
            return value
        }
    }

    private fun getTypeValue(source: TrackingChangeSource): UByte {
        // There is no else branch, so adding an enum constant will not compile here until it gets
        // a code.
        return when(source){
            TrackingChangeSource.SDK -> BINARY_VALUE_SDK
            TrackingChangeSource.PUSH -> BINARY_VALUE_PUSH
            TrackingChangeSource.SETTINGS -> BINARY_VALUE_SETTINGS
        }
    }
}
