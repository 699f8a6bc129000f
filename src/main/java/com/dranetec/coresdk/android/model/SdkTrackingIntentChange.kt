/*
 * IntentChange subtype holding a single TrackingRegistration, equal when the registrations are
 * equal.
 */
package com.dranetec.coresdk.android.model

data class SdkTrackingIntentChange(val trackingRegistration: TrackingRegistration) :
    IntentChange()
