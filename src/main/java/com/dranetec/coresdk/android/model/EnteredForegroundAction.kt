/*
 * An action that carries only the common date and battery status and nothing else.
 */
package com.dranetec.coresdk.android.model

data class EnteredForegroundAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long
) : Action()
