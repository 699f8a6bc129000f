/*
 * Abstract GeneralSDKState branch that the running, restarted and outage states extend.
 */
package com.dranetec.sdk.permissions.mapping

abstract class CollectingSDKState : GeneralSDKState()
