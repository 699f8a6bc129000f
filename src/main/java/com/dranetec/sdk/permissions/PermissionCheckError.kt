/*
 * Failed permission check, carrying the PermissionDeniedError that explains it.
 */
package com.dranetec.sdk.permissions

internal data class PermissionCheckError(val error: PermissionDeniedError) : PermissionCheckResult()
