/*
 * Wraps one availability registration as an IntentChange subclass, with equality by value.
 */
package com.dranetec.coresdk.android.model

data class SettingsAvailabilityIntentChange(val availabilityRegistration: AvailabilityRegistration) : IntentChange()
