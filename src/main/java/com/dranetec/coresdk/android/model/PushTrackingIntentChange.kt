/*
 * Immutable IntentChange carrying one TrackingRegistration; data class equality compares that
 * field.
 */
package com.dranetec.coresdk.android.model

data class PushTrackingIntentChange(val trackingRegistration: TrackingRegistration) : IntentChange()
