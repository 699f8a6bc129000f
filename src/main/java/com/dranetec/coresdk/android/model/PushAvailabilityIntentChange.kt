/*
 * An IntentChange subtype that wraps exactly one AvailabilityRegistration value and nothing else.
 */
package com.dranetec.coresdk.android.model

data class PushAvailabilityIntentChange(
    val availabilityRegistration: AvailabilityRegistration
) : IntentChange()
