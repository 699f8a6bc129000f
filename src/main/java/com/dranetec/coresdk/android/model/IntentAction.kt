/*
 * Groups the current tracking and availability registrations with the intent change that applies
 * to them.
 */
package com.dranetec.coresdk.android.model

data class IntentAction(
    val currentTracking: TrackingRegistration,
    val currentAvailability: AvailabilityRegistration,
    val intentChange: IntentChange
)
