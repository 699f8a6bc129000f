/*
 * Requirement that reports LOCATION_PERMISSION_DENIED whenever the checker says precise location
 * permission is not granted; it applies on all Android versions.
 */
package com.dranetec.sdk.permissions.blockers

import android.content.Context
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.PermissionsChecker

internal object FineLocationPermission : Requirement() {
    override val blocker = Blocker.LOCATION_PERMISSION_DENIED
    override val isApplicable = true

    override fun isMissing(permissionsChecker: PermissionsChecker, context: Context): Boolean {
        return !(permissionsChecker.isPreciseLocationPermissionGranted())
    }
}
