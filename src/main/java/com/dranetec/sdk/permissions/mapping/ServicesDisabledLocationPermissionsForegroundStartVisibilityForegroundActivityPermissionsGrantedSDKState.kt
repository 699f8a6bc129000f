/*
 * Singleton OutageSDKState that counts as a CollectingSDKState through inheritance.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundStartVisibilityForegroundActivityPermissionsGrantedSDKState : OutageSDKState()
