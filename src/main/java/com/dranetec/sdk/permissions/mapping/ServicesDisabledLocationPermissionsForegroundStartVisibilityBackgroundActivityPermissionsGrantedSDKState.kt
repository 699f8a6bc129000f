/*
 * Fieldless OutageSDKState singleton; every reference points to one shared instance.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundStartVisibilityBackgroundActivityPermissionsGrantedSDKState : OutageSDKState()
