/*
 * An action that reports whether mock locations are allowed, plus the common date and battery
 * fields.
 */
package com.dranetec.coresdk.android.model

data class AllowMockLocationChangedAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val allowMockLocation: Boolean
) : Action()
