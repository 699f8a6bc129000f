/*
 * OutageSDKState singleton that carries no data beyond its type.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundStartVisibilityForegroundActivityPermissionsDeniedSDKState : OutageSDKState()
