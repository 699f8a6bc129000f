/*
 * Singleton OutageSDKState with a ServicesEnabled prefix; it holds no fields.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesEnabledLocationPermissionsDeniedActivityPermissionsDeniedSDKState : OutageSDKState()
