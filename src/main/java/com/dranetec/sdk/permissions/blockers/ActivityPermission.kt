/*
 * Requirement that reports ACTIVITY_PERMISSION_DENIED when the checker says the current activity
 * permission status is DENIED, checked only from Android Q (API 29) up.
 */
package com.dranetec.sdk.permissions.blockers

import android.content.Context
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.ActivityPermissionStatus
import com.dranetec.sdk.permissions.PermissionsChecker

internal object ActivityPermission: Requirement() {
    override val blocker = Blocker.ACTIVITY_PERMISSION_DENIED
    /**
     * Strictly greater than P (API 28), so API 28 and below skip this check.
     */
    override val isApplicable = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P

    override fun isMissing(permissionsChecker: PermissionsChecker, context: Context) : Boolean {
        return permissionsChecker.getCurrentActivityPermissionStatus() == ActivityPermissionStatus.DENIED
    }
}
