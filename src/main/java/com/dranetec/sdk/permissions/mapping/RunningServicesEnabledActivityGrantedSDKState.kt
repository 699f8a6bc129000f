/*
 * Abstract CollectingSDKState subtype extended by the singleton states prefixed with
 * LocationPermissions.
 */
package com.dranetec.sdk.permissions.mapping

abstract class RunningServicesEnabledActivityGrantedSDKState : CollectingSDKState()
