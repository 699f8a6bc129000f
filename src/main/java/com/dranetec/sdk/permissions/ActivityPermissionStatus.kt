package com.dranetec.sdk.permissions

/**
 * NOT_NEEDED differs from GRANTED: no permission request is needed at all.
 */
enum class ActivityPermissionStatus {
    /**
     * not granted
     */
    DENIED,

    /**
     * no need to request
     */
    NOT_NEEDED,

    /**
     * granted
     */
    GRANTED
}
