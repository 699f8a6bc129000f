package com.dranetec.sdk.service.sync

/**
 * Outcome of one sync step; FAILURE and NO_CONNECTION are retried.
 */
enum class DeviceStateSyncResult {
    IGNORED,
    SUCCESS,
    NO_CONNECTION,
    FAILURE
}
