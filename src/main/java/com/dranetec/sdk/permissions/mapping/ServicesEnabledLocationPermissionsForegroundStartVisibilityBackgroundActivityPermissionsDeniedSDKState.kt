/*
 * A singleton object that is one more case of OutageSDKState.
 */
package com.dranetec.sdk.permissions.mapping

internal object ServicesEnabledLocationPermissionsForegroundStartVisibilityBackgroundActivityPermissionsDeniedSDKState : OutageSDKState()
