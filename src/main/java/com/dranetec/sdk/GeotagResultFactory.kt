/*
 * Builds geotag results from the current fix and an optional expected location.
 */
package com.dranetec.sdk

import android.location.Location

import com.dranetec.sdk.models.GeoJSONLocation

fun createSuccess(current: Location, expected: GeoJSONLocation?): GeotagResult.Success {
    return expected?.let {
        // distanceTo gives metres as a float; toInt truncates, so 12.9 m becomes 12.
        val deviation = current.distanceTo(expected.asAndroidLocation()).toInt()
        GeotagResult.SuccessWithDeviation(current, deviation)
    } ?: GeotagResult.Success(current)
}

fun createError(reason: GeotagResult.Error.Reason): GeotagResult.Error {
    return GeotagResult.Error(reason)
}
