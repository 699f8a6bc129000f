/*
 * Singleton GeneralSDKState outside the CollectingSDKState branch; it carries no data.
 */
package com.dranetec.sdk.permissions.mapping

object NotCollectingSDKState : GeneralSDKState()
