/*
 * Serializes a byte array as a list of single bytes through a length-prefixed list parser, then
 * turns the decoded list back into an array.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class ByteArrayParser(byteRawParser: ByteRawParser) : Parser<ByteArray>(BINARY_TYPE_RAWBYTES.toUByte()) {
    /**
     * Item tags are not checked, since each raw byte is written bare with no tag of its own.
     */
    private val parser = DynamicSizeObjectParser<Byte>(byteRawParser, typeBinaryTag, false)

    override fun serialize(instance: ByteArray?): ByteArray {
        return parser.serialize(instance?.toList())
    }

    override fun deserialize(bytes: ByteArray): Pair<ByteArray?, ByteArray> {
        return parser.deserialize(bytes).let { Pair(it.first?.toByteArray(), it.second) }
    }
}
