package com.dranetec.sdk.permissions

/**
 * PermissionsChecker picks the first matching state, precise with background ahead of precise
 * alone.
 */
enum class LocationPermissionStatus {
    APPROXIMATE, /* Permission to get approximate location is granted, precise location is not. */

    PRECISE_FOREGROUND_ONLY, /* Precise location is permitted, background location access is not. */

    PRECISE_BACKGROUND_AND_FOREGROUND, /* Precise location is permitted both in foreground and in background. */

    DENIED /* No location permission is granted. */
}
