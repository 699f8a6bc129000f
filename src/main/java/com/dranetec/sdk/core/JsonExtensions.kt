/*
 * Converts a Gson element tree into the core SDK's own Json model by recursive descent, so every
 * object member and array item is rebuilt by the same conversion.
 */
package com.dranetec.sdk.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.dranetec.coresdk.android.model.Json
import com.dranetec.coresdk.android.model.JsonBoolean
import com.dranetec.coresdk.android.model.JsonNumber
import com.dranetec.coresdk.android.model.JsonString
import com.dranetec.coresdk.android.model.JsonArray as SdkJsonArray
import com.dranetec.coresdk.android.model.JsonNull as SdkJsonNull
import com.dranetec.coresdk.android.model.JsonObject as SdkJsonObject

internal fun JsonElement.toSdkJson(): Json = when {
    this is JsonObject -> SdkJsonObject(entrySet().associate { it.key to it.value.toSdkJson() })
    this is JsonNull -> SdkJsonNull
    this is JsonArray -> SdkJsonArray(map { it.toSdkJson() })
    this is JsonPrimitive -> when {
        isBoolean -> JsonBoolean(asBoolean)
        isString -> JsonString(asString)
        // Every numeric primitive becomes a Double, so integers above 2^53 are rounded, for
        // example 9007199254740993 comes out as 9007199254740992.
        isNumber -> JsonNumber(asNumber.toDouble())
        else -> SdkJsonNull
    }
    else -> SdkJsonNull
}
