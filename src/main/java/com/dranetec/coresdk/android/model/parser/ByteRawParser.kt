/*
 * Encodes one byte as itself with no tag, and encodes null as nothing.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class ByteRawParser : Parser<Byte>(BINARY_TYPE_RAWBYTES.toUByte()) {
    override fun serialize(instance: Byte?): ByteArray {
        return instance?.let { byteArrayOf(it) } ?: byteArrayOf()
    }

    override fun deserialize(bytes: ByteArray): Pair<Byte?, ByteArray> {
        return if (bytes.isNotEmpty()) {
            // Consumes exactly one byte, so `[7, 1, 2]` yields 7 and the remainder `[1, 2]`.
            Pair(bytes[0], bytes.drop(1).toByteArray())
        } else {
            Pair(null, byteArrayOf())
        }
    }
}
