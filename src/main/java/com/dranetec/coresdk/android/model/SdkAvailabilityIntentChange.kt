/*
 * Immutable IntentChange wrapping one AvailabilityRegistration, with value-based equality and
 * copy.
 */
package com.dranetec.coresdk.android.model

data class SdkAvailabilityIntentChange(
    val availabilityRegistration: AvailabilityRegistration
) : IntentChange()
