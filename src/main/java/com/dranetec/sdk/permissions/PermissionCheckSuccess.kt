/*
 * Permission check that passed; a single shared instance, carrying nothing.
 */
package com.dranetec.sdk.permissions

internal object PermissionCheckSuccess : PermissionCheckResult()
