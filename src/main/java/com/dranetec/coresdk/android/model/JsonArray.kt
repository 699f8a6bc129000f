/*
 * A JSON array that holds an ordered list of nested Json values, which may be of mixed kinds.
 */
package com.dranetec.coresdk.android.model

data class JsonArray(
    val items: List<Json>
): Json()
