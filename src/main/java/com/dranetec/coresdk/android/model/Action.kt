/*
 * Base type for actions given to CoreSDK.handleAction, each carrying a date and battery status.
 */
package com.dranetec.coresdk.android.model

sealed class Action {
    abstract val date: Long
    abstract val batteryStatus: BatteryStatus
}
