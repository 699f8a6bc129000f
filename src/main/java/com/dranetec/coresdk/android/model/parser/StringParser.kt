/*
 * Encodes a string as its type tag and then its UTF-8 bytes in ByteArrayParser's format, and
 * decodes that back, returning the leftover bytes for the next parser.
 */
package com.dranetec.coresdk.android.model.parser

/**
 * Writes the type tag, then the UTF-8 bytes of the string as a byte array.
 */
@ExperimentalUnsignedTypes
class StringParser(private val byteArrayParser: ByteArrayParser) : Parser<String>(BINARY_TYPE_STRING.toUByte()) {

    override fun serialize(instance: String?): ByteArray {
        // A null string encodes to nothing, not even the tag.
        return instance?.let {
            byteArrayOf(typeBinaryTag.toByte()) + byteArrayParser.serialize(it.toByteArray(Charsets.UTF_8))
        } ?: byteArrayOf()
    }

    override fun deserialize(bytes: ByteArray): Pair<String?, ByteArray> {
        return if (bytes.isNotEmpty() && bytes[0].toUByte() == typeBinaryTag) {
            byteArrayParser.deserialize(bytes.drop(1).toByteArray())
                .let { Pair(it.first?.toString(Charsets.UTF_8), it.second) }
        } else {
            // If the input is empty or starts with another tag, nothing is consumed and the string
            // is null.
            Pair(null, bytes)
        }
    }
}
