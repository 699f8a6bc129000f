/*
 * An Action that records a battery status and a date together with the IntentAction that took
 * place.
 */
package com.dranetec.coresdk.android.model

data class IntentChangedAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val intentAction: IntentAction,
): Action()
