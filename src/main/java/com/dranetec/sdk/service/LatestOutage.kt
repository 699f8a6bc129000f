/*
 * Wraps a single Outage as the latest-location state, compared by value.
 */
package com.dranetec.sdk.service

import com.dranetec.coresdk.android.model.Outage

data class LatestOutage(val outage: Outage) : LatestLocationState()
