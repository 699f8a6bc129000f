/*
 * Immutable snapshot of location and activity permission statuses with predicates over them. Only
 * DENIED fails the activity checks, so NOT_NEEDED passes.
 */
package com.dranetec.sdk.permissions

data class PermissionsState(
    val locationPermissionStatus: LocationPermissionStatus,
    val activityPermissionStatus: ActivityPermissionStatus
) {
    fun hasFullPermissions(): Boolean {
        return locationPermissionStatus == LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND &&
                activityPermissionStatus != ActivityPermissionStatus.DENIED
    }

    fun hasFineLocationPermission(): Boolean {
        return listOf(
            LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND,
            LocationPermissionStatus.PRECISE_FOREGROUND_ONLY
        ).contains(locationPermissionStatus)
    }

    /**
     * This requires exactly PRECISE_FOREGROUND_ONLY, so a state with full background access
     * returns false here.
     */
    fun hasForegroundPermissions(): Boolean {
        return locationPermissionStatus == LocationPermissionStatus.PRECISE_FOREGROUND_ONLY &&
                activityPermissionStatus != ActivityPermissionStatus.DENIED
    }
}
