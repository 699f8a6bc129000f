/*
 * Lets Gson read and write UInt fields as plain JSON integers by passing them through a signed
 * Int.
 */
package com.dranetec.sdk.models.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.UInt

internal class UIntTypeAdapter : JsonSerializer<UInt?>, JsonDeserializer<UInt?> {
    override fun serialize(
        src: UInt?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonPrimitive {
        // toInt keeps the bits, so 4294967295u is written as -1, and deserialize's toUInt turns -1
        // back into 4294967295u.
        return JsonPrimitive(src?.toInt())
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): UInt? {
        return json?.asInt?.toUInt()
    }
}
