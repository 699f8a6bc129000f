/*
 * An Action that records a battery status and a date together with an OSLocation reading.
 */
package com.dranetec.coresdk.android.model

data class LocationAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val osLocation: OSLocation
): Action()
