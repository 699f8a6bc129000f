/*
 * Singleton RunningServicesEnabledActivityGrantedSDKState; type checks against CollectingSDKState
 * also match it.
 */
package com.dranetec.sdk.permissions.mapping

object LocationPermissionsForegroundStartVisibilityBackgroundContinuingSDKState : RunningServicesEnabledActivityGrantedSDKState()
