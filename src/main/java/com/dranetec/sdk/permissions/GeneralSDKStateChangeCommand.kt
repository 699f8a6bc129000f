/*
 * Sealed root type; subclasses must share its package and module.
 */
package com.dranetec.sdk.permissions

internal sealed class GeneralSDKStateChangeCommand
