/*
 * Singleton OutageSDKState variant: one shared instance, compared with is or ==.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundAndBackgroundStartActivityPermissionsDeniedSDKState : OutageSDKState()
