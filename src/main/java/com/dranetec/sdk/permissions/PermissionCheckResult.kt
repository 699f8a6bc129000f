package com.dranetec.sdk.permissions

/**
 * Outcome of PermissionsRequestStep: PermissionCheckSuccess or PermissionCheckError.
 */
internal sealed class PermissionCheckResult
