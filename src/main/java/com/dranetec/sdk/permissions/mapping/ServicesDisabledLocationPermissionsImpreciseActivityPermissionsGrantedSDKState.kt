/*
 * OutageSDKState singleton object with no properties of its own.
 */
package com.dranetec.sdk.permissions.mapping

object ServicesDisabledLocationPermissionsImpreciseActivityPermissionsGrantedSDKState : OutageSDKState()
