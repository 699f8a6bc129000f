package com.dranetec.sdk.permissions.blockers

import android.content.Context
import android.os.Build
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.PermissionsChecker

/**
 * Reports BACKGROUND_LOCATION_DENIED when background location access is not granted.
 */
internal object BackgroundLocationPermission: Requirement() {
    override val blocker = Blocker.BACKGROUND_LOCATION_DENIED
    /**
     * Background location is a permission of its own from Q (API 29) on.
     */
    override val isApplicable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    override fun isMissing(permissionsChecker: PermissionsChecker, context: Context): Boolean {
        return !permissionsChecker.isBackgroundLocationPermissionGranted()
    }
}
