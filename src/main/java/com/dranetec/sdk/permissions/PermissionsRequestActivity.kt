/*
 * Prompts the user for runtime permissions in up to two rounds and reports the outcome on the
 * default EventBus. onCreate requests fine location, plus activity recognition on Android 10+,
 * under request code 10. If that result leaves location at precise foreground only, background is
 * wanted, and the device runs Android 11+, a toast names the settings option and a second request
 * for background location is made under code 20. Otherwise, and after that second round, a
 * PermissionRequestFinishedEvent built from a fresh PermissionsChecker reading is posted and the
 * activity finishes.
 */
package com.dranetec.sdk.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.dranetec.sdk.R
import com.dranetec.sdk.eventbus.PermissionRequestFinishedEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.OsApis

import kotlin.properties.Delegates

import org.greenrobot.eventbus.EventBus

internal class PermissionsRequestActivity : Activity() {
    /**
     * The notNull delegate throws if this is read before onCreate assigns it.
     */
    private var shouldRequestBackgroundLocationAccess: Boolean by Delegates.notNull()
    private lateinit var osApis: OsApis
    /**
     * The checker only stores the activity and reads grants later, so building it at construction,
     * before onCreate, is fine.
     */
    private val permissionsChecker = PermissionsChecker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HTLogger.v(TAG, "onCreate for instance $this for intent $intent")
        // The true default applies only when the intent has no extras at all; a bundle that lacks
        // the key gives Bundle's default of false.
        shouldRequestBackgroundLocationAccess = intent.extras?.getBoolean(
            BACKGROUND_LOCATION_ACCESS_EXTRA
        ) ?: true
        osApis = Injector.getOsFrameworkApi()
        // ACTIVITY_RECOGNITION became a runtime permission in Android 10, so earlier versions ask
        // for fine location alone.
        val requestedPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            HTLogger.d(TAG, "requesting Location data access permission")
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            HTLogger.d(TAG, "requesting Location and Activity data access permission")
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
        }
        requestPermissions(requestedPermissions, REQUEST_FOREGROUND_PERMISSIONS)
    }

    @SuppressLint("InlinedApi")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_FOREGROUND_PERMISSIONS -> {
                // The state comes from a fresh permission check, not from grantResults, so the
                // event reflects the grants actually held.
                val finishedEvent =
                    PermissionRequestFinishedEvent(permissionsChecker.getPermissionsState())
                // From Android 11, background location has to be requested on its own after
                // foreground access is granted, which is why there is a second round here.
                if (finishedEvent.permissionsState.locationPermissionStatus ==
                    LocationPermissionStatus.PRECISE_FOREGROUND_ONLY &&
                    shouldRequestBackgroundLocationAccess &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ) {
                    // A null from getRequestedBackgroundLocation counts as allowed; only an
                    // explicit false skips the background request.
                    if (osApis.getRequestedBackgroundLocation() != false && !hasBackgroundLocationAccess) {
                        // Ask for background permissions
                        val toastMessage = String.format(
                            getText(R.string.ht_background_permission_toast_template).toString(),
                            packageManager.backgroundPermissionOptionLabel
                        )
                        runOnUiThread {
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show()
                        }
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQUEST_BACKGROUND_PERMISSIONS
                        )
                        // Returning here skips the event, finish and the super call, so the
                        // activity stays open to receive the code 20 result.
                        return
                    }
                }
                EventBus.getDefault().post(finishedEvent)
                finish()
            }
            REQUEST_BACKGROUND_PERMISSIONS -> {
                HTLogger.d(TAG, "Got permission result for code $requestCode")
                // Below Android 11 this returns without posting an event or finishing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    HTLogger.w(TAG, "Got background permission result on platform earlier than Android 11")
                    return
                } else {
                    val finishedEvent =
                        PermissionRequestFinishedEvent(permissionsChecker.getPermissionsState())
                    EventBus.getDefault().post(finishedEvent)
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Always true below Android 11; from then on it reads the background grant directly.
     */
    private val hasBackgroundLocationAccess: Boolean
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return true
            }
            return PackageManager.PERMISSION_GRANTED ==
                    checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

    companion object {
        private const val TAG = "PermissionsRequestActivity"
        /**
         * The two request codes tell the rounds apart in onRequestPermissionsResult.
         */
        private const val REQUEST_FOREGROUND_PERMISSIONS = 10
        private const val REQUEST_BACKGROUND_PERMISSIONS = 20
        /**
         * PermissionsRequestStep sets this extra from isBackgroundLocationPermissionRequired.
         */
        const val BACKGROUND_LOCATION_ACCESS_EXTRA =
            "com.dranetec.sdk.permissions.PermissionsRequestActivity.shouldRequestBackgroundLocationAccess"
    }
}
