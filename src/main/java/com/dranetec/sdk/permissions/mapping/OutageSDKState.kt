/*
 * Abstract CollectingSDKState subtype that the singleton states prefixed with Services extend.
 */
package com.dranetec.sdk.permissions.mapping

abstract class OutageSDKState : CollectingSDKState()
