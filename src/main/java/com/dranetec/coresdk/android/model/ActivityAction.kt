/*
 * An action that reports an OS activity along with the common date and battery fields.
 */
package com.dranetec.coresdk.android.model

data class ActivityAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val osActivity: OSActivity
) : Action()
