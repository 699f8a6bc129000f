/*
 * An Action subtype that also carries a Json config and a mock-location flag.
 */
package com.dranetec.coresdk.android.model

data class OnAction(
    override val batteryStatus: BatteryStatus,
    override val date: Long,
    val config: Json,
    val allowMockLocation: Boolean
) : Action()
