/*
 * Encodes a map as a list of its entries through the entry parser, and decodes by rebuilding a map
 * from that list.
 */
package com.dranetec.coresdk.android.model.parser

import java.io.IOException

class MapParser<K, V>(keyParser: Parser<K>, valueParser: Parser<V>) : Parser<Map<K, V>>(BINARY_TYPE_MAP.toUByte()) {
    private val itemsParser = DynamicSizeObjectParser(MapItemParser(keyParser, valueParser), BINARY_TYPE_MAP.toUByte(), true)

    @Throws(IOException::class)
    override fun serialize(instance: Map<K, V>?) = itemsParser.serialize(instance?.entries?.toList())
    override fun deserialize(bytes: ByteArray): Pair<Map<K, V>?, ByteArray> {
        val (itemsList, afterBytes) = itemsParser.deserialize(bytes)
        // associate keeps the last entry when a key repeats, and a null list stays null.
        return itemsList?.associate { it.key to it.value } to afterBytes
    }
}
