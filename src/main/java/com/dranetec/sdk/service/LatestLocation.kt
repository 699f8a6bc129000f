/*
 * Wraps a single Location as the latest-location state, compared by value.
 */
package com.dranetec.sdk.service

import com.dranetec.coresdk.android.model.Location

data class LatestLocation(val location: Location) : LatestLocationState()
