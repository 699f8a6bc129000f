package com.dranetec.sdk.config

import com.google.gson.annotations.SerializedName
import com.dranetec.sdk.R
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.utils.DraneTecInitProvider

/** Location Tracking Configuration Parameters */
data class LocationConfig(
    /**
     * Timeout for the start of tracking.
     */
    @SerializedName("tracking_start_timeout")
    val trackingStartTimeout: Int =
        getInteger(R.integer.dranetec_tracking_start_timeout),

    /**
     * Timeout for waiting on a GPS location.
     */
    @SerializedName("gps_waiting_timeout")
    val gpsWaitingTimeout: Int =
        getInteger(R.integer.dranetec_gps_waiting_timeout),

    /**
     * Tracking interval used while no location is available.
     */
    @SerializedName("tracking_interval_location_unavailable")
    val intervalLocationUnavailable: Int =
        getInteger(R.integer.dranetec_tracking_interval_location_unavailable),

    /**
     * The running tracking time interval, in seconds.
     */
    @SerializedName("tracking_interval_activity_run")
    val intervalActivityRun: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_run),

    /**
     * The cycling tracking time interval, in seconds.
     */
    @SerializedName("tracking_interval_activity_cycle")
    val intervalActivityCycle: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_cycle),

    /**
     * The walking tracking time interval, in seconds.
     */
    @SerializedName("tracking_interval_activity_walk")
    val intervalActivityWalk: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_walk),

    /**
     * The driving tracking time interval, in seconds.
     */
    @SerializedName("tracking_interval_activity_drive")
    val intervalActivityDrive: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_drive),

    /**
     * The moving tracking time interval, in seconds. Used for activities without a dedicated interval.
     */
    @SerializedName("tracking_interval_activity_moving")
    val intervalActivityMoving: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_moving),

    /**
     * The stop tracking time interval, in seconds.
     */
    @SerializedName("tracking_interval_activity_stop")
    val intervalActivityStop: Int =
        getInteger(R.integer.dranetec_tracking_interval_activity_stop),

    /**
     * Location updates interval backoff for stop state
     */
    @SerializedName("tracking_interval_activity_stop_backoff")
    val intervalActivityStopBackoff: List<Int> =
        DraneTecInitProvider.applicationContext.resources.getIntArray(
            R.array.dranetec_tracking_interval_activity_stop
        ).asList(),

    ) {
    // Picks the tracking interval in seconds for an activity. Any ActivityType not listed below
    // falls back to intervalActivityMoving, so a new activity value uses the moving interval
    // unless a branch is added. Omitted constructor arguments take their defaults from the
    // application's resources through DraneTecInitProvider.applicationContext, so that context
    // must be available before this config is built.
    fun intervalForStateSeconds(state: ActivityType) =
        when (state) {
            // Stop always returns the single intervalActivityStop value. The
            // intervalActivityStopBackoff list is never consulted here.
            ActivityType.stop -> intervalActivityStop
            ActivityType.walk -> intervalActivityWalk
            ActivityType.run -> intervalActivityRun
            ActivityType.cycle -> intervalActivityCycle
            ActivityType.drive -> intervalActivityDrive
            else -> intervalActivityMoving
        }
}

private fun getInteger(id: Int) = DraneTecInitProvider.applicationContext.resources.getInteger(id)
