/*
 * Singleton OutageSDKState, and so also a CollectingSDKState and a GeneralSDKState.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsDeniedActivityPermissionsGrantedSDKState : OutageSDKState()
