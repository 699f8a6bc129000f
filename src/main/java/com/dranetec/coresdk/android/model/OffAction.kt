/*
 * An Action subtype that carries only the shared battery-status and date fields.
 */
package com.dranetec.coresdk.android.model

data class OffAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
) : Action()
