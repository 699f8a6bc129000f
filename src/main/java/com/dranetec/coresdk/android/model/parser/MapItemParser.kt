/*
 * Encodes one map entry as a custom type with two tagged fields: the key under field 1 and the
 * value under field 2, each handled by the parser passed in for it. Each Field pairs a tag with
 * its parser, a lambda that reads that part from an entry, and a lambda that stores it in the
 * builder. While decoding, the setters fill a DeserializationBuilder, and build turns it into a
 * MapEntry.
 */
package com.dranetec.coresdk.android.model.parser

class MapItemParser<K, V>(
    private val keyParser: Parser<K>,
    private val valueParser: Parser<V>
) : CustomTypeParser<Map.Entry<K, V>, MapItemParser.DeserializationBuilder<K, V>>(BINARY_TYPE_MAP_ITEM.toUByte()) {

    companion object {
        const val BINARY_FIELD_KEY = 1.toByte()
        const val BINARY_FIELD_VALUE = 2.toByte()
    }

    data class MapEntry<K, V>(override val key: K, override val value: V) : Map.Entry<K, V>
    data class DeserializationBuilder<K, V>(
        private var key: K? = null,
        private var value: V? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Map.Entry<K, V>> {
        fun withKey(key: K?): DeserializationBuilder<K, V> {
            this.key = key
            return this
        }

        fun withValue(value: V?): DeserializationBuilder<K, V> {
            this.value = value
            return this
        }

        // An entry missing its key or value is not built
        override fun build(): Map.Entry<K, V>? {
            return try {
                // A key or value that is itself null also fails the !! check, so such entries come
                // back as null too.
                MapEntry(key!!, value!!)
            } catch (e: NullPointerException) {
                null
            }
        }
    }

    /**
     * Each call returns a new builder, so two decoded entries never share key or value state.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder<K, V>()

    override fun getFieldDeclarations(): Map<UByte, Field<Map.Entry<K, V>, *, DeserializationBuilder<K, V>>> = mapOf(
        BINARY_FIELD_KEY.toUByte() to Field(BINARY_FIELD_KEY.toUByte(), keyParser, { it.key }, { itemBuilder, key -> itemBuilder.withKey(key) }),
        BINARY_FIELD_VALUE.toUByte() to Field(BINARY_FIELD_VALUE.toUByte(), valueParser, { it.value }, { itemBuilder, value -> itemBuilder.withValue(value) }),
    )
}
