/*
 * Singleton that extends CollectingSDKState directly, outside the outage and running branches.
 */
package com.dranetec.sdk.permissions.mapping

object RestartedSDKState : CollectingSDKState()
