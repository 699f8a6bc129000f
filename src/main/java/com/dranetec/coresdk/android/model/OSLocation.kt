/*
 * Holds one immutable location fix made of position, accuracy, altitude, bearing, speed, time and
 * a mock-provider flag.
 */
package com.dranetec.coresdk.android.model

import java.util.Calendar

data class OSLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val time: Long,
    val altitude: Double,
    val bearing: Float,
    val speed: Float,
    val isFromMockProvider: Boolean
) {
    /**
     * Builds a fix from coordinates alone, with time set to the current wall-clock milliseconds
     * and every other field zero or false.
     */
    constructor(
        latitude: Double,
        longitude: Double
    ) : this(
        latitude,
        longitude,
        accuracy = 0.0,
        time = Calendar.getInstance().timeInMillis,
        altitude = 0.0,
        bearing = 0F,
        speed = 0F,
        isFromMockProvider = false
    )
}
