/*
 * Memberless singleton GeneralSDKStateChangeCommand, distinguished only by its type.
 */
package com.dranetec.sdk.permissions

internal object StartService: GeneralSDKStateChangeCommand()
