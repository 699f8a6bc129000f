/*
 * Immutable IntentChange pairing a TrackingRegistration with an AvailabilityRegistration, compared
 * by value.
 */
package com.dranetec.coresdk.android.model

data class PushTrackingAvailabilityIntentChange(
    val trackingRegistration: TrackingRegistration,
    val availabilityRegistration: AvailabilityRegistration
) : IntentChange()
