/*
 * OutageSDKState singleton without fields; its type is all it conveys.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsForegroundAndBackgroundStartActivityPermissionsGrantedSDKState : OutageSDKState()
