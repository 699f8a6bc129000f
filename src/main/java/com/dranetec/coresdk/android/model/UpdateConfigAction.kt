/*
 * Action subclass that adds a Json config to the overridden battery status and date.
 */
package com.dranetec.coresdk.android.model

data class UpdateConfigAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val config: Json
) : Action()
