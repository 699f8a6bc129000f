/*
 * Encodes an Outage as a custom type with one field holding a single unsigned byte code: 1 for
 * MOCKED and 2 for LOCATION. getTypeValue turns the enum into that code on the way out, and the
 * builder's withValue turns the code back into the enum on the way in.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Outage

@kotlin.ExperimentalUnsignedTypes
class OutageParser(private val uByteParser: UByteParser) : CustomTypeParser<Outage, OutageParser.DeserializationBuilder>(BINARY_TYPE_OUTAGE.toUByte()) {
    companion object {
        const val BINARY_FIELD_VALUE = 1.toByte()

        const val BINARY_VALUE_MOCKED = 1.toByte()
        const val BINARY_VALUE_LOCATION = 2.toByte()
    }

    data class DeserializationBuilder(private var value: Outage? = null) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Outage> {
        fun withValue(value: UByte): DeserializationBuilder {
            // Any code other than 1 or 2 sets value to null, so build returns null instead of
            // throwing.
            this.value = when (value) {
                BINARY_VALUE_MOCKED.toUByte() -> Outage.MOCKED
                BINARY_VALUE_LOCATION.toUByte() -> Outage.LOCATION
                else -> null
            }
            return this
        }

        override fun build(): Outage? {
            return value
        }
    }

    override fun getDeserializationBuilder() = DeserializationBuilder()

    override fun getFieldDeclarations(): Map<UByte, Field<Outage, *, DeserializationBuilder>> = mapOf(
        BINARY_FIELD_VALUE.toUByte() to Field(BINARY_FIELD_VALUE.toUByte(), uByteParser, { getTypeValue(it) }, { itemBuilder, value -> itemBuilder.withValue(value) })
    )

    /**
     * This when has no else, so adding an Outage constant requires giving it a code here.
     */
    private fun getTypeValue(outage: Outage): UByte = when (outage) {
        Outage.MOCKED -> BINARY_VALUE_MOCKED.toUByte()
        Outage.LOCATION -> BINARY_VALUE_LOCATION.toUByte()
    }
}
