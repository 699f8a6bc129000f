/*
 * Pairs a tracking flag with an availability flag in one value.
 */
package com.dranetec.sdk.service

data class AvailabilityAndTrackingStatus(val isTracking:Boolean, val available: Boolean)
