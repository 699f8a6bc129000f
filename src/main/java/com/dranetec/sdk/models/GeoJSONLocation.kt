package com.dranetec.sdk.models

import android.location.Location

/**
 * GeoJSON point: coordinates are longitude and latitude, then altitude when the location has one.
 */
data class GeoJSONLocation(val type: String, val coordinates: List<Double>) {

    constructor(location: Location) : this(
        "Point",
        listOf(location.longitude, location.latitude) +
                (if (location.hasAltitude()) listOf(location.altitude) else emptyList())
    )

    fun asAndroidLocation(): Location {
        val location = Location("dranetec-sdk")
        location.longitude = coordinates[0]
        location.latitude = coordinates[1]
        coordinates.getOrNull(2)?.let { location.altitude = it }
        return location
    }
}
