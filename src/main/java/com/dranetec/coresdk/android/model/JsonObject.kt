/*
 * A JSON object that maps property names to nested Json values; because it is a Map, each name
 * appears only once.
 */
package com.dranetec.coresdk.android.model

data class JsonObject(
    val properties: Map<String, Json>
): Json()
