/*
 * Effect wrapping an AvailabilityRegistration; equality, copy and toString come generated.
 */
package com.dranetec.coresdk.android.model

data class SetAvailabilityEffect(
    val availabilityRegistration: AvailabilityRegistration
) : Effect()
