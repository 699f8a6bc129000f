package com.dranetec.sdk;

/**
 * Issues that prevent tracking from running properly; see {@link DraneTec#getBlockers()}.
 */
public enum Blocker {
    LOCATION_PERMISSION_DENIED, BACKGROUND_LOCATION_DENIED, ACTIVITY_PERMISSION_DENIED, LOCATION_SERVICE_DISABLED
}
