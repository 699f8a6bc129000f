/*
 * Requirement that reports LOCATION_SERVICE_DISABLED whenever the shared StaticUtilsAdapter
 * instance says location providers are off; it applies on every Android version.
 */
package com.dranetec.sdk.permissions.blockers

import android.content.Context
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.PermissionsChecker
import com.dranetec.sdk.utils.StaticUtilsAdapter

internal object EnabledLocation : Requirement() {
    override val blocker = Blocker.LOCATION_SERVICE_DISABLED
    override val isApplicable = true

    override fun isMissing(permissionsChecker: PermissionsChecker, context: Context): Boolean {
        return !(StaticUtilsAdapter.sInstance.isLocationProvidersEnabled(context))
    }
}
