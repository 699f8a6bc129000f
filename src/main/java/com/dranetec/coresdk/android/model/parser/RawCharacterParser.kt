/*
 * Encodes a Char as its two big-endian bytes with no type tag byte, and decodes it back together
 * with the leftover bytes.
 */
package com.dranetec.coresdk.android.model.parser

import java.nio.ByteBuffer

class RawCharacterParser : Parser<Char?>(0xC8.toUByte()) {

    override fun serialize(instance: Char?) =
        instance?.let { ByteBuffer.allocate(Char.SIZE_BYTES).putChar(it).array() } ?: byteArrayOf()

    override fun deserialize(bytes: ByteArray) =
        if (bytes.isNotEmpty()) {
            ByteBuffer.wrap(bytes).getChar() to bytes.drop(Char.SIZE_BYTES).toByteArray()
        } else {
            null to byteArrayOf()
        }

}
