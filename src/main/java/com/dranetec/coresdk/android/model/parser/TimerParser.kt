/*
 * Converts Timer values, either TimerOn holding a UInt or the TimerOff object, to and from tagged
 * fields. The subtype code goes in field 0x01 through uByteParser, and TimerOn's value goes in
 * field 0x02 through uIntParser. On decoding, the setters fill a DeserializationBuilder, and its
 * build picks the Timer variant from the stored subtype code.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Timer
import com.dranetec.coresdk.android.model.TimerOff
import com.dranetec.coresdk.android.model.TimerOn

class TimerParser(
    private val uByteParser: UByteParser,
    private val uIntParser: UIntParser
) : CustomTypeParser<Timer, TimerParser.DeserializationBuilder>(
    binaryType = BINARY_TYPE_TIMER.toUByte()
) {
    private fun getType(timer: Timer) = when(timer) {
        is TimerOn -> BINARY_TYPE_TIMER_SUBTYPE_ON
        is TimerOff -> BINARY_TYPE_TIMER_SUBTYPE_OFF
    }.toByte()

    /**
     * TimerOff carries no value, so for it the value field's getter gives null.
     */
    private fun getValue(timer: Timer) = when(timer) {
        is TimerOn -> timer.value
        else -> null
    }

    override fun getDeserializationBuilder(): DeserializationBuilder = DeserializationBuilder()

    data class DeserializationBuilder(
        private var type: UByte? = null,
        private var value: UInt? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Timer> {
        fun withType(type: UByte) = apply {
            this.type = type
        }

        fun withValue(value: UInt) = apply {
            this.value = value
        }

        override fun build(): Timer? =
            when {
                // An ON subtype with no value yields null, not a timer.
                this.type == BINARY_TYPE_TIMER_SUBTYPE_ON.toUByte() && value != null -> TimerOn(value!!)
                // OFF ignores any value that was set, so subtype 0x02 with value 5 still builds
                // TimerOff.
                this.type == BINARY_TYPE_TIMER_SUBTYPE_OFF.toUByte() -> TimerOff
                else -> null
            }

    }

    override fun getFieldDeclarations(): Map<UByte, Field<Timer, *, DeserializationBuilder>> = mapOf(
        BINARY_FIELD_SUBTYPE.toUByte() to Field(
            BINARY_FIELD_SUBTYPE.toUByte(),
            uByteParser,
            { instance -> getType(instance).toUByte() },
            { deserializer, value -> deserializer.withType(value) }
        ),
        BINARY_FIELD_VALUE.toUByte() to Field(
            BINARY_FIELD_VALUE.toUByte(),
            uIntParser,
            ::getValue,
            { deserializer, value -> deserializer.withValue(value) }
        ),
    )

    companion object {
        const val BINARY_FIELD_SUBTYPE: Byte = 0x01
        const val BINARY_FIELD_VALUE: Byte = 0x02
        // These are values of the subtype field, not field tags, even though they reuse the
        // numbers 0x01 and 0x02.
        const val BINARY_TYPE_TIMER_SUBTYPE_ON: Byte = 0x01
        const val BINARY_TYPE_TIMER_SUBTYPE_OFF: Byte = 0x02
    }
}
