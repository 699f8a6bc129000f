package com.dranetec.sdk;

/**
 * Why no device location is available; the error side of {@link DraneTec#getLatestLocation()}.
 */
public enum OutageReason {
    MISSING_LOCATION_PERMISSION,
    MISSING_ACTIVITY_PERMISSION,
    LOCATION_SERVICE_DISABLED,
    NOT_TRACKING,
    START_HAS_NOT_FINISHED,
    NO_GPS_SIGNAL,
    RESTART_REQUIRED
}
