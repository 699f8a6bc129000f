/*
 * Singleton under RunningServicesEnabledActivityGrantedSDKState, so it is also a
 * CollectingSDKState.
 */
package com.dranetec.sdk.permissions.mapping

object LocationPermissionsForegroundAndBackgroundSDKState : RunningServicesEnabledActivityGrantedSDKState()
