/*
 * Builds a GeoJSON Point; Gson skips the transient inputs, so only type and coordinates serialize.
 */
package com.dranetec.sdk.models

data class CoreSdkGeoJSON(
    @Transient
    private val latitude: Double,
    @Transient
    private val longitude: Double,
    @Transient
    private val altitude: Double
) {
    val type: String = "Point"
    /**
     * GeoJSON orders longitude before latitude.
     */
    val coordinates: Array<Double> =
        arrayOf(longitude, latitude, altitude)
}
