/*
 * Battery state that every Action carries, held as plain integers plus one presence flag.
 */
package com.dranetec.coresdk.android.model

data class BatteryStatus(
    val level: Int,
    val scale: Int,
    val capacity: Int,
    val present: Boolean,
    val status: Int,
    val plugged: Int,
    val health: Int
)
