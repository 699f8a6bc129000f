/*
 * Holds every JSON number as a Double, so integers above 2^53 cannot be stored exactly.
 */
package com.dranetec.coresdk.android.model

data class JsonNumber(
    val number: Double
): Json()
