/*
 * Reads the app's runtime permission grants through ContextCompat.checkSelfPermission and folds
 * them into a PermissionsState. getPermissionsState combines a location status with an
 * activity-recognition status. The location status comes from a ladder of fine, coarse and
 * background grants, and the activity status is NOT_NEEDED below Android 10. Nothing is cached
 * apart from the context, so every call reflects the grants at that moment.
 */
package com.dranetec.sdk.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat

internal class PermissionsChecker(private val context: Context) {

    fun getPermissionsState(): PermissionsState {
        val locationPermissionStatus = getCurrentLocationPermissionStatus()
        val activityPermissionStatus = getCurrentActivityPermissionStatus()
        return PermissionsState(locationPermissionStatus, activityPermissionStatus)
    }

    /**
     * Branch order decides the result: precise is tested before approximate, so holding both fine
     * and coarse never yields APPROXIMATE. Example on Android 10+: fine granted, background not →
     * PRECISE_FOREGROUND_ONLY; only coarse → APPROXIMATE; neither → DENIED.
     */
    private fun getCurrentLocationPermissionStatus(): LocationPermissionStatus {
        // Battery saver state is queried but does not affect the resulting status
        isBatterySaverModeEnabled()
        val preciseGranted = isPreciseLocationPermissionGranted()
        val approximateGranted = isApproximateLocationPermissionGranted()
        val backgroundGranted = isBackgroundLocationPermissionGranted()
        return when {
            preciseGranted &&
                    backgroundGranted -> LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND
            preciseGranted -> LocationPermissionStatus.PRECISE_FOREGROUND_ONLY
            approximateGranted -> LocationPermissionStatus.APPROXIMATE
            else -> LocationPermissionStatus.DENIED
        }
    }

    /**
     * The safe cast and the elvis make this false when the system service is missing or is not a
     * PowerManager.
     */
    private fun isBatterySaverModeEnabled() =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager?)?.isPowerSaveMode ?: false

    fun isPreciseLocationPermissionGranted(): Boolean {
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun isApproximateLocationPermissionGranted(): Boolean {
        return isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Checks ACCESS_BACKGROUND_LOCATION from Android 10 (Q) on, where it was introduced. Before Q
     * it always returns true, so precise alone there yields PRECISE_BACKGROUND_AND_FOREGROUND.
     */
    fun isBackgroundLocationPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            true
        }
    }

    /**
     * Below API 29 this returns NOT_NEEDED, which PermissionsState treats like GRANTED because it
     * only rejects DENIED.
     */
    fun getCurrentActivityPermissionStatus() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            val hasActivityPermissions = isPermissionGranted(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
            if (hasActivityPermissions) {
                ActivityPermissionStatus.GRANTED
            } else {
                ActivityPermissionStatus.DENIED
            }
        }
        else -> ActivityPermissionStatus.NOT_NEEDED
    }

    /**
     * Any result other than PERMISSION_GRANTED, including PERMISSION_DENIED, gives false.
     */
    private fun isPermissionGranted(context: Context, permission: String): Boolean {
        return (ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED)
    }
}
