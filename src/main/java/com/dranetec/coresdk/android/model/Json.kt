/*
 * Sealed base type that JsonArray, JsonBoolean, JsonNull, JsonNumber, JsonObject and JsonString
 * extend to form a tree of JSON values.
 */
package com.dranetec.coresdk.android.model

sealed class Json
