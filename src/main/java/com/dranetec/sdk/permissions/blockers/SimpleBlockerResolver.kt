/*
 * Finds which setup blockers are present and opens the screen where the user can clear each one.
 * getBlockers runs four Requirement objects against the injected PermissionsChecker and Context.
 * resolve maps a reported Blocker to a system settings screen or to PermissionsRequestActivity.
 * Every launch uses the stored Context with a new-task flag.
 */
package com.dranetec.sdk.permissions.blockers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.permissions.PermissionsChecker
import com.dranetec.sdk.permissions.PermissionsRequestActivity

internal class SimpleBlockerResolver(
    private val context: Context,
    private val permissionsChecker: PermissionsChecker
): BlockerResolver {
    /**
     * Blocker values with no branch here are ignored, and nothing is launched.
     */
    override fun resolve(blocker: Blocker) {
        when(blocker) {
            Blocker.LOCATION_PERMISSION_DENIED -> openAppLocationPermissions()
            Blocker.ACTIVITY_PERMISSION_DENIED -> openAppActivityPermissions()
            Blocker.LOCATION_SERVICE_DISABLED -> openLocationSettings()
            Blocker.BACKGROUND_LOCATION_DENIED -> requestBackgroundPermissions()
            else -> {}
        }
    }

    private fun requestBackgroundPermissions() {
        context.startActivity(Intent(context, PermissionsRequestActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Context that
            // is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            // This extra is the only signal that marks the launch as a background-location
            // request.
            putExtra(PermissionsRequestActivity.BACKGROUND_LOCATION_ACCESS_EXTRA, true)
        })
    }

    private fun openLocationSettings() {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        })
    }

    private fun openAppActivityPermissions() {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            data = Uri.fromParts("package", context.packageName, null)
        })
    }

    private fun openAppLocationPermissions() {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            data = Uri.fromParts("package", context.packageName, null)
        })
    }

    /**
     * && tests applicability before isMissing, so checks not supported on the device are skipped.
     * For example, on API 28 only fine location and the location service can be reported. The set
     * is empty when nothing is missing.
     */
    override fun getBlockers(): Set<Blocker> {
        return listOf(
            FineLocationPermission,
            EnabledLocation,
            ActivityPermission,
            BackgroundLocationPermission,
        ).filter { it.isApplicable && it.isMissing(permissionsChecker, context) }.map { it.blocker }.toSet()
    }
}
