/*
 * Wraps one tracking registration as an IntentChange subclass, with equality by value.
 */
package com.dranetec.coresdk.android.model

data class SettingsTrackingIntentChange(val trackingRegistration: TrackingRegistration) : IntentChange()
