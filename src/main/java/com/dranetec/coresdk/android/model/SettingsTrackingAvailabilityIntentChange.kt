/*
 * Pairs a tracking registration and an availability registration in one IntentChange subclass.
 */
package com.dranetec.coresdk.android.model

data class SettingsTrackingAvailabilityIntentChange(
    val trackingRegistration: TrackingRegistration,
    val availabilityRegistration: AvailabilityRegistration
) : IntentChange()
