/*
 * Pairs an availability flag with a date stored as a Long.
 */
package com.dranetec.coresdk.android.model

data class AvailabilityRegistration(
    val available: Boolean,
    val date: Long
)
