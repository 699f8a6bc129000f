/*
 * Encodes an object as its type tag, then an id byte plus value for each declared field, and ends
 * with BINARY_BREAK. Subclasses supply the field map and a fresh builder. Decoding checks the tag
 * and walks the bytes field by field: each id selects a Field, whose parser consumes its value and
 * whose updater folds that value into the builder. The walk stops at the break byte, an unknown id
 * or the end of input, and the method returns the built object with the unconsumed bytes.
 */
package com.dranetec.coresdk.android.model.parser

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@ExperimentalUnsignedTypes
abstract class CustomTypeParser<T, DB: DeserializationBuilder<T>>(binaryType: UByte) : Parser<T>(binaryType) {

    abstract fun getDeserializationBuilder(): DB

    abstract fun getFieldDeclarations(): Map<UByte, Field<T, *, DB>>

    data class Field<C, T, DB>(
        val binaryId: UByte,
        val parser: Parser<T>,
        val getter: (C) -> T?,
        val deserializerUpdater: (DB, T) -> DB
    )

    @Suppress("UNCHECKED_CAST")
    override fun serialize(instance: T?): ByteArray {
        if (instance != null) {
            return ByteArrayOutputStream().run {
                write(byteArrayOf(typeBinaryTag.toByte()))
                for (field in getFieldDeclarations().values as Collection<Field<T, Any, DB>>) {
                    val value = field.parser.serialize(field.getter(instance))
                    // A field whose parser writes nothing, such as a null value, is left out
                    // together with its id, so the builder keeps its default for it.
                    if (value.isNotEmpty()) {
                        write(byteArrayOf(field.binaryId.toByte()))
                        write(value)
                    }
                }
                write(byteArrayOf(BINARY_BREAK))
                toByteArray()
            }
        } else {
            return byteArrayOf()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(bytes: ByteArray): Pair<T?, ByteArray> {
        // A first byte that is not this type's tag yields null and hands back the input untouched.
        val tagByte = ByteBuffer.wrap(bytes, 0, 1).get().toUByte()
        if (tagByte == typeBinaryTag) {
            var byteArray = bytes.drop(1).toByteArray()
            var entityBuilder = getDeserializationBuilder()
            fields@ while (byteArray.isNotEmpty()) {
                val fieldByte = ByteBuffer.wrap(byteArray, 0, 1).get()
                // The break byte belongs to this object, so it is consumed before returning.
                if (fieldByte.toUByte() == BINARY_BREAK.toUByte()) {
                    byteArray = byteArray.drop(1).toByteArray()
                    break@fields
                } else {
                    // An id missing from the map stops parsing, and that id byte stays at the
                    // front of the returned remainder.
                    val field = getFieldDeclarations()[fieldByte.toUByte()] as Field<T, Any, DB>?
                    if (field != null) {
                        val fieldBytes = byteArray.drop(1).toByteArray()
                        field.parser.deserialize(fieldBytes).apply {
                            byteArray = second
                            // A null value leaves the builder unchanged, though its bytes are
                            // still consumed.
                            first?.let {
                                entityBuilder = field.deserializerUpdater(entityBuilder, it)
                            }
                        }
                    } else {
                        // todo unknown field id
                        break@fields
                    }
                }
            }
            return Pair(entityBuilder.build(), byteArray)
        } else {
            return Pair(null, bytes)
        }
    }
}
