/*
 * Location event payload: raw latitude, longitude and altitude are transient, so Gson writes them
 * only inside the nested GeoJSON point, while the nullable extras go under snake_case keys.
 */
package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

data class CoreSdkLocationData(
    @Transient
    val latitude: Double,
    @Transient
    val longitude: Double,
    @Transient
    private val altitude: Double,
    @SerializedName("location_accuracy")
    val accuracy: Double?,
    val bearing: Double?,
    val speed: Double?,
    @SerializedName("battery_percent")
    val batteryPercent: Double?,
    @SerializedName("battery_status")
    val batteryStatus: String?,
    @SerializedName("is_from_mock_provider")
    val isFromMockProvider: Boolean?,
    val steps: UInt?
) : EventData {

    /**
     * Built once at construction from the constructor coordinates and serialized under "location".
     */
    @SerializedName("location")
    val geoJsonLocation = CoreSdkGeoJSON(latitude, longitude, altitude)
}
