/*
 * Exception with a fixed message for a denied location or activity permission.
 */
package com.dranetec.sdk.permissions

internal class PermissionDeniedError : Exception("Location or activity permission denied")
