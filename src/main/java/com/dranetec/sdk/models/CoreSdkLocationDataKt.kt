/*
 * Converts the core SDK's fixed-point Location into CoreSdkLocationData, and that model into
 * Android's Location, which toGeoJsonLocation wraps in GeoJSONLocation.
 */
@file:JvmName("CoreSdkLocationDataKt")

package com.dranetec.sdk.models

import com.dranetec.coresdk.android.model.Location

internal fun Location.toCoreSdkLocationData(): CoreSdkLocationData {
    // Source values are scaled integers; e.g. latitude 52520008 becomes 52.520008, altitude 3450
    // becomes 34.5.
    val latitude = this.latitude / 1_000_000.0
    val longitude = this.longitude / 1_000_000.0
    val altitude = this.altitude / 100.0

    // Zero means absent and maps to null; e.g. accuracy 1250 gives 12.5, batteryPercent 875 gives
    // 87.5.
    val accuracy = if (this.accuracy == 0u) null else this.accuracy.toDouble() / 100.0
    val bearing = if (this.bearing == 0u.toUShort()) null else this.bearing.toInt() / 100.0
    val speed = if (this.speed == 0u.toUShort()) null else this.speed.toInt() / 100.0
    val batteryPercent = if (this.batteryPercent == 0u.toUShort()) null else this.batteryPercent.toInt() / 10.0
    val batteryStatus = if (this.batteryStatus.isEmpty()) null else this.batteryStatus
    // A false flag becomes null, never false.
    val isFromMockProvider = if (this.isFromMockProvider) true else null
    val steps = if (this.steps == 0u) null else this.steps

    return CoreSdkLocationData(
        latitude,
        longitude,
        altitude,
        accuracy,
        bearing,
        speed,
        batteryPercent,
        batteryStatus,
        isFromMockProvider,
        steps)
}

internal fun CoreSdkLocationData.toAndroidLocation(): android.location.Location {
    // Only latitude, longitude and accuracy are copied; altitude, speed, bearing and battery are
    // dropped.
    val androidLocation = android.location.Location("dranetec-sdk")
    androidLocation.latitude = latitude
    androidLocation.longitude = longitude
    // Missing accuracy falls back to 0
    androidLocation.accuracy = accuracy?.toFloat() ?: 0f

    return androidLocation
}

internal fun CoreSdkLocationData.toGeoJsonLocation(): GeoJSONLocation {
    return GeoJSONLocation(this.toAndroidLocation())
}
