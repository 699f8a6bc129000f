/*
 * Singleton subtype of OutageSDKState; is-checks on CollectingSDKState also match it.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundStartVisibilityBackgroundActivityPermissionsDeniedSDKState : OutageSDKState()
