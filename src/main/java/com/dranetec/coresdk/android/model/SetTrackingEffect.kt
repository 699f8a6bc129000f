/*
 * Carries one tracking registration as an Effect subclass; data-class equality compares that
 * registration.
 */
package com.dranetec.coresdk.android.model

data class SetTrackingEffect(
    val trackingRegistration: TrackingRegistration
) : Effect()
