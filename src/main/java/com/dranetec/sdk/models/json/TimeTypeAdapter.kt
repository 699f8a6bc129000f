/*
 * Converts Time values to and from JSON for Gson. Writing emits the ISO 8601 string, and reading
 * accepts either a string, parsed by Time.fromString, or a number, treated as a timestamp.
 */
package com.dranetec.sdk.models.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.dranetec.sdk.utils.Time
import java.lang.reflect.Type

internal class TimeTypeAdapter : JsonSerializer<Time?>, JsonDeserializer<Time?> {

    override fun serialize(
        src: Time?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(src?.iso8601)
    }

    override fun deserialize(
        json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?
    ): Time? {
        // A primitive that is neither a string nor a number, such as a boolean, falls through and
        // gives null.
        json?.asJsonPrimitive?.let {
            if (it.isString) {
                return Time.fromString(it.asString)
            }
            if (it.isNumber) {
                return Time.fromTimestamp(it.asLong)
            }
        }
        return null
    }
}
