/*
 * An Action subtype that also carries one step-counter reading as a Float.
 */
package com.dranetec.coresdk.android.model

data class OnStepCounterSensorChangedAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val stepCounterValue: Float,
) : Action()
