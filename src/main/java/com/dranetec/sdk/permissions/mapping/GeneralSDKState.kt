/*
 * Sealed root SDK state; direct subclasses must share this package.
 */
package com.dranetec.sdk.permissions.mapping

sealed class GeneralSDKState
