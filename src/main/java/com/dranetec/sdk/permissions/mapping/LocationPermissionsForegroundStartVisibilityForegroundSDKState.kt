/*
 * Stateless singleton RunningServicesEnabledActivityGrantedSDKState, compared by identity and
 * carrying no data.
 */
package com.dranetec.sdk.permissions.mapping

object LocationPermissionsForegroundStartVisibilityForegroundSDKState : RunningServicesEnabledActivityGrantedSDKState()
