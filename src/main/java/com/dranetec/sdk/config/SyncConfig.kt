package com.dranetec.sdk.config

import com.google.gson.annotations.SerializedName

/** Device Settings Sync Configuration Parameters */
data class SyncConfig(
    /**
     * Turns the automatic syncs on application start and on getInstance on or off.
     */
    @SerializedName("auto_sync_is_enabled")
    val autoSyncIsEnabled: Boolean = true,

    @SerializedName("should_sync_on_application_init")
    val shouldSyncOnApplicationInit: Boolean = true,

    @SerializedName("should_sync_on_get_instance_call")
    val shouldSyncOnGetInstanceCall: Boolean = true,

    @SerializedName("should_sync_while_tracking")
    val shouldSyncWhileTracking: Boolean = true,

    @SerializedName("should_sync_while_tracking_on_low_battery")
    val shouldSyncWhileTrackingOnLowBattery: Boolean = true,

    /**
     * Minimal time between two syncs, in seconds.
     */
    @SerializedName("sync_debounce_interval")
    val syncDebounceInterval: Long = 30,

    /**
     * The periodic sync interval while tracking, in seconds.
     */
    @SerializedName("sync_while_tracking_interval")
    val syncWhileTrackingInterval: Long = 60,

    /**
     * The periodic sync interval while tracking on low battery, in seconds.
     */
    @SerializedName("sync_while_tracking_interval_on_low_battery")
    val syncWhileTrackingIntervalOnLowBattery: Long = 300,
)
