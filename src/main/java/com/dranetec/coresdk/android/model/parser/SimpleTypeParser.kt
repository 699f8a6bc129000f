package com.dranetec.coresdk.android.model.parser

import java.nio.ByteBuffer

sealed class SimpleTypeParser<T>(
    binaryType: UByte,
    private val typeSize: Int,
    private val serializationAction: (T, ByteBuffer) -> ByteBuffer,
    private val deserializationAction: (ByteBuffer) -> T
) : Parser<T>(binaryType) {

    // Layout: one type tag byte followed by typeSize bytes of value
    override fun serialize(instance: T?): ByteArray {
        instance?.let {
            // The extra byte holds the tag. serializationAction must write exactly typeSize bytes,
            // so a 4-byte value gives 5 bytes.
            val byteBuffer = ByteBuffer.allocate(typeSize + 1)
                .put(typeBinaryTag.toByte())

            serializationAction(instance, byteBuffer).let {
                return it.array()
            }
        }
        return byteArrayOf()
    }

    /**
     * Input must hold at least one byte. On a tag mismatch, the input is returned unconsumed with
     * a null value.
     */
    override fun deserialize(bytes: ByteArray) =
        if (ByteBuffer.wrap(bytes, 0, 1).get().toUByte() == typeBinaryTag) {
            // This consumes 1 + typeSize bytes, so a 4-byte type read from 7 bytes leaves 2.
            deserializationAction(ByteBuffer.wrap(bytes, 1, typeSize)) to
                    bytes.drop(1 + typeSize).toByteArray()
        } else {
            null to bytes
        }
}
