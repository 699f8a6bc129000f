/*
 * Singleton OutageSDKState, matched by identity since it carries no fields.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsDeniedActivityPermissionsDeniedSDKState : OutageSDKState()
