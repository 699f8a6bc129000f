/*
 * Encodes a list as the type tag, a four-byte element count, and each item's encoding back to
 * back, with itemsParser handling each item. Decoding checks the tag and reads the count. It then
 * feeds the remaining bytes to itemsParser until the count is used up, the bytes run out or a call
 * consumes nothing. It returns the items collected with whatever bytes follow them.
 */
package com.dranetec.coresdk.android.model.parser

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@ExperimentalUnsignedTypes
open class DynamicSizeObjectParser<T>(
    private val itemsParser: Parser<T>,
    typeBinaryTag: UByte,
    private val verifyItemsBinaryTag: Boolean
) : Parser<List<T>>(typeBinaryTag) {
    override fun serialize(instance: List<T>?): ByteArray {
        if (instance != null) {
            return ByteArrayOutputStream().run {
                write(byteArrayOf(typeBinaryTag.toByte()))
                // ByteBuffer writes the count big-endian, so three items give 00 00 00 03 after
                // the tag.
                write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(instance.size).array())
                for (item in instance) {
                    write(itemsParser.serialize(item))
                }
                toByteArray()
            }
        } else {
            return byteArrayOf()
        }
    }

    override fun deserialize(bytes: ByteArray): Pair<List<T>?, ByteArray> {
        if (bytes.isNotEmpty()) {
            val tagByte = ByteBuffer.wrap(bytes, 0, 1).get()
            if (tagByte.toUByte() == typeBinaryTag) {
                // Bytes 1 to 4 hold the count, which makes the header five bytes and puts the
                // first item at offset 5.
                val elementCount = ByteBuffer.wrap(bytes, 1, Int.SIZE_BYTES).int
                if (elementCount == 0) {
                    return Pair(emptyList(), bytes.drop(5).toByteArray())
                } else if (bytes.size > 5 && verifyItemBinaryType(
                        bytes
                    )
                ) {
                    var byteArray = bytes.drop(5).toByteArray()
                    val items = ArrayList<T>()
                    var remaining = elementCount
                    while (remaining > 0 && byteArray.isNotEmpty()) {
                        val next = itemsParser.deserialize(byteArray)
                        // An item call that consumes no bytes would loop forever, so decoding ends
                        // early with the items found so far.
                        if (next.second.size >= byteArray.size) {
                            break
                        }
                        byteArray = next.second
                        // Null items are dropped but still count toward elementCount.
                        next.first?.let { items.add(it) }
                        remaining--
                    }
                    return Pair(
                        items.toList(),
                        byteArray
                    )
                } else {
                    return Pair(null, bytes)
                }
            } else {
                return Pair(null, bytes)
            }
        } else {
            return Pair(null, bytes)
        }
    }

    /**
     * With verification on, the byte right after the header must equal the item parser's tag;
     * ByteArrayParser turns it off because raw bytes carry no tag.
     */
    private fun verifyItemBinaryType(bytes: ByteArray) = (!this.verifyItemsBinaryTag
            || ByteBuffer.wrap(
        bytes,
        5,
        1
    ).get().toUByte() == itemsParser.typeBinaryTag)
}
