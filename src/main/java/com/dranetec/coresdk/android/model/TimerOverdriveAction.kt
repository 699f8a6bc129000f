/*
 * Action subclass with only battery status and date, typed apart from TimerAction.
 */
package com.dranetec.coresdk.android.model

data class TimerOverdriveAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
) : Action()
