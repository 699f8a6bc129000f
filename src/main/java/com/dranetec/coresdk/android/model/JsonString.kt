/*
 * Wraps a String so that its text can sit in a Json tree.
 */
package com.dranetec.coresdk.android.model

data class JsonString(
    val content: String
): Json()
