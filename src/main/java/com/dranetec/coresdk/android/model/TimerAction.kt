/*
 * Action subclass that overrides battery status and date and adds no fields.
 */
package com.dranetec.coresdk.android.model

data class TimerAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
) : Action()
