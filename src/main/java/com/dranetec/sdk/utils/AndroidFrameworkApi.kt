/*
 * Answers device and manifest questions through Android framework calls, returning null where the
 * queried feature does not exist on the running API level.
 */
package com.dranetec.sdk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.Settings
import com.dranetec.sdk.service.DraneTecSDKService

class AndroidFrameworkApi(private val mContext: Context) : OsApis {

    override fun getHardwareId(): String? {
        return Settings.Secure.getString(
            mContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    override fun getRequestedBackgroundLocation(): Boolean? {
        // Below Android 11 (R) the answer is null; otherwise it is true only if the manifest
        // requests ACCESS_BACKGROUND_LOCATION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return mContext
            .packageManager
            .getPackageInfo(mContext.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    override fun getForegroundServiceTypeRemoved(): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val service =
            mContext
                .packageManager
                .getPackageInfo(mContext.packageName, PackageManager.GET_SERVICES)
                .services.firstOrNull { it.name == DraneTecSDKService::class.java.name }
        // Returns true when the SDK service is not declared or its type is anything but exactly
        // location; for example, location|camera is not equal and yields true. The result is null
        // below Q.
        return !(service != null && service.foregroundServiceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    companion object {
        const val TAG = "AndroidFrameworkApi"
    }
}
