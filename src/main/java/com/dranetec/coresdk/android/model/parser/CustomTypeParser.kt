package com.dranetec.coresdk.android.model.parser

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@ExperimentalUnsignedTypes
internal abstract class CustomTypeParser<T, DB: DeserializationBuilder<T>>(binaryType: UByte) : Parser<T>(binaryType) {

    abstract val deserializationBuilder: DB

    /**
     * Keyed by field id. Id 0 marks the end of a record, so no field may use it.
     */
    abstract val fieldDeclarations: Map<UByte, Field<T, Any?, DB>>

    data class Field<C, T, DB>(
        val fieldId: UByte,
        val fieldParser: Parser<T>,
        val serializationAction: (C) -> T,
        val deserializationAction: (DB, T) -> DB
    )

    /**
     * Layout is the type tag, then an id byte and an encoding for each field, then a single zero
     * byte.
     */
    override fun serialize(instance: T?): ByteArray {
        if (instance != null) {
            return ByteArrayOutputStream().run {
                write(byteArrayOf(typeBinaryTag.toByte()))
                for (field in fieldDeclarations.values) {
                    val value = field.fieldParser.serialize(field.serializationAction(instance))
                    // An empty encoding stands for a null value, so the field and its id are left
                    // out entirely.
                    if (value.isNotEmpty()) {
                        write(byteArrayOf(field.fieldId.toByte()))
                        write(value)
                    }
                }
                write(byteArrayOf(0))
                toByteArray()
            }
        } else {
            return byteArrayOf()
        }
    }

    override fun deserialize(bytes: ByteArray): Pair<T?, ByteArray> {
        // Throws on an empty array, because a one-byte window cannot fit.
        val tagByte = ByteBuffer.wrap(bytes, 0, 1).get().toUByte()
        if (tagByte == typeBinaryTag) {
            var byteArray = bytes.drop(1).toByteArray()
            var entityBuilder = deserializationBuilder
            fields@ while (byteArray.isNotEmpty()) {
                val fieldByte = ByteBuffer.wrap(byteArray, 0, 1).get()
                if (fieldByte.toUByte() == 0u.toUByte()) {
                    byteArray = byteArray.drop(1).toByteArray()
                    break@fields
                } else {
                    // An unknown id stops reading, and that id plus everything after it is
                    // returned as the rest.
                    val field = fieldDeclarations[fieldByte.toUByte()]
                    if (field != null) {
                        val fieldBytes = byteArray.drop(1).toByteArray()
                        field.fieldParser.deserialize(fieldBytes).apply {
                            byteArray = second
                            first?.let {
                                entityBuilder = field.deserializationAction(entityBuilder, it)
                            }
                        }
                    } else {
                        // todo unknown field id
                        break@fields
                    }
                }
            }
            // build() runs even if the terminator was never reached.
            return Pair(entityBuilder.build(), byteArray)
        } else {
            return Pair(null, bytes)
        }
    }
}
