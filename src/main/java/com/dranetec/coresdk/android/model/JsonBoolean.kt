/*
 * Wraps a single Boolean so that it can sit in a Json tree.
 */
package com.dranetec.coresdk.android.model

data class JsonBoolean(
    val boolean: Boolean
): Json()
