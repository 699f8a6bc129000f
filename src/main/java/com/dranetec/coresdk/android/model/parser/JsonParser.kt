/*
 * Converts Json trees to and from a binary field layout by declaring, for each numbered field, the
 * parser that encodes its value, a getter that reads it from a Json instance and a builder setter
 * that stores it back. When writing, getType supplies a subtype code and the getters supply only
 * the one value that matches that subtype, returning null for the rest. When reading, decoded
 * field values are fed into a fresh DeserializationBuilder, whose build picks the Json class from
 * the subtype. Object properties and array items go through map and list parsers that call back
 * into this parser, so nested values recurse through the same field table.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.Json
import com.dranetec.coresdk.android.model.JsonArray
import com.dranetec.coresdk.android.model.JsonBoolean
import com.dranetec.coresdk.android.model.JsonNull
import com.dranetec.coresdk.android.model.JsonNumber
import com.dranetec.coresdk.android.model.JsonObject
import com.dranetec.coresdk.android.model.JsonString

class JsonParser(
    private val booleanParser: BooleanParser,
    private val doubleParser: DoubleParser,
    private val stringParser: StringParser,
    private val uByteParser: UByteParser,
) : CustomTypeParser<Json, JsonParser.DeserializationBuilder>(
    BINARY_TYPE_JSON.toUByte()
) {

    /**
     * Passing this makes each map value parse as Json again, with keys handled by stringParser;
     * the list parser does the same for each item.
     */
    private val jsonMapParser = MapParser(stringParser, this)
    private val jsonListParser = ListParser(this)

    /**
     * Maps each Json case to its subtype code, so a JsonNumber gives 4; JsonNull is matched by
     * equality because it is a single object rather than a class test.
     */
    private fun getType(instance: Json): UByte {
        return when (instance) {
            is JsonObject -> BINARY_TYPE_JSON_SUBTYPE_OBJECT
            is JsonArray -> BINARY_TYPE_JSON_SUBTYPE_ARRAY
            is JsonString -> BINARY_TYPE_JSON_SUBTYPE_STRING
            is JsonNumber -> BINARY_TYPE_JSON_SUBTYPE_NUMBER
            is JsonBoolean -> BINARY_TYPE_JSON_SUBTYPE_BOOLEAN
            JsonNull -> BINARY_TYPE_JSON_SUBTYPE_NULL
        }
    }

    /**
     * Each getter returns a value only for its own subtype, so a JsonString("a") yields "a" from
     * getString and null from the other four getters.
     */
    private fun getProperties(instance: Json) =
        if (instance is JsonObject) instance.properties else null

    private fun getArray(instance: Json) = if (instance is JsonArray) instance.items else null

    private fun getString(instance: Json) = if (instance is JsonString) instance.content else null

    private fun getNumber(instance: Json) = if (instance is JsonNumber) instance.number else null

    private fun getBoolean(instance: Json) = if (instance is JsonBoolean) instance.boolean else null

    /**
     * Each key repeats the id given to its Field; the setters are the builder's apply-style
     * methods, each returning the same builder.
     */
    override fun getFieldDeclarations() =
        mapOf<UByte, Field<Json, *, DeserializationBuilder>>(
            Pair(
                BINARY_FIELD_SUBTYPE,
                Field(BINARY_FIELD_SUBTYPE, uByteParser, this::getType,
                    DeserializationBuilder::withType)
            ),
            Pair(
                BINARY_FIELD_PROPERTIES,
                Field(BINARY_FIELD_PROPERTIES, jsonMapParser, this::getProperties,
                    DeserializationBuilder::withProperties)
            ),
            Pair(
                BINARY_FIELD_ITEMS,
                Field(BINARY_FIELD_ITEMS, jsonListParser, this::getArray,
                    DeserializationBuilder::withItems)
            ),
            Pair(
                BINARY_FIELD_STRING,
                Field(BINARY_FIELD_STRING, stringParser, this::getString,
                    DeserializationBuilder::withString)
            ),
            Pair(
                BINARY_FIELD_NUMBER,
                Field(BINARY_FIELD_NUMBER, doubleParser, this::getNumber,
                    DeserializationBuilder::withNumber)
            ),
            Pair(
                BINARY_FIELD_BOOLEAN,
                Field(BINARY_FIELD_BOOLEAN, booleanParser, this::getBoolean,
                    DeserializationBuilder::withBoolean)
            ),
        )

    /**
     * A new builder per value keeps nested values from sharing state.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * Fields start null and are filled by the setters in whatever order the fields are read; build
     * decides which of them matter.
     */
    data class DeserializationBuilder(
        private var type: UByte? = null,
        private var properties: Map<String, Json>? = null,
        private var items: List<Json>? = null,
        private var string: String? = null,
        private var number: Double? = null,
        private var boolean: Boolean? = null,
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<Json> {
        fun withType(type: UByte) = apply { this.type = type }
        fun withProperties(properties: Map<String, Json>) = apply { this.properties = properties }
        fun withItems(items: List<Json>) = apply { this.items = items }
        fun withString(string: String) = apply { this.string = string }
        fun withNumber(number: Double) = apply { this.number = number }
        fun withBoolean(boolean: Boolean) = apply { this.boolean = boolean }

        // A missing subtype, an unknown subtype or a missing value for the subtype yields null
        override fun build(): Json? {
            return try {
                // The type!! check sits inside the try, so it ends in the same null as a missing
                // value; type 3 with only number set still gives null, since only string is
                // checked for that subtype.
                when (type!!) {
                    BINARY_TYPE_JSON_SUBTYPE_OBJECT -> JsonObject(properties!!)
                    BINARY_TYPE_JSON_SUBTYPE_ARRAY -> JsonArray(items!!)
                    BINARY_TYPE_JSON_SUBTYPE_STRING -> JsonString(string!!)
                    BINARY_TYPE_JSON_SUBTYPE_NUMBER -> JsonNumber(number!!)
                    BINARY_TYPE_JSON_SUBTYPE_BOOLEAN -> JsonBoolean(boolean!!)
                    // JsonNull needs no value field, so subtype 6 alone is enough to build it.
                    BINARY_TYPE_JSON_SUBTYPE_NULL -> JsonNull
                    else -> null
                }
            } catch (e: NullPointerException) {
                null
            }
        }
    }

    companion object {
        /**
         * Field ids and subtype codes are separate numbering spaces that both run from 1 to 6;
         * these numbers appear in the encoded form, so changing one changes what is written and
         * read.
         */
        const val BINARY_FIELD_SUBTYPE: UByte = 1u
        const val BINARY_FIELD_PROPERTIES: UByte = 2u
        const val BINARY_FIELD_ITEMS: UByte = 3u
        const val BINARY_FIELD_STRING: UByte = 4u
        const val BINARY_FIELD_NUMBER: UByte = 5u
        const val BINARY_FIELD_BOOLEAN: UByte = 6u

        const val BINARY_TYPE_JSON_SUBTYPE_OBJECT: UByte = 1u
        const val BINARY_TYPE_JSON_SUBTYPE_ARRAY: UByte = 2u
        const val BINARY_TYPE_JSON_SUBTYPE_STRING: UByte = 3u
        const val BINARY_TYPE_JSON_SUBTYPE_NUMBER: UByte = 4u
        const val BINARY_TYPE_JSON_SUBTYPE_BOOLEAN: UByte = 5u
        const val BINARY_TYPE_JSON_SUBTYPE_NULL: UByte = 6u
    }
}
