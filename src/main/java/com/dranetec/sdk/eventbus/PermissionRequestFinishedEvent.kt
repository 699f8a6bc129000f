/*
 * A message that carries the PermissionsState produced by a finished permission request; being a
 * data class, two instances are equal when their states are equal.
 */
package com.dranetec.sdk.eventbus

import com.dranetec.sdk.permissions.PermissionsState
import com.dranetec.sdk.service.eventbus.BaseMessageEvent

internal data class PermissionRequestFinishedEvent(
        val permissionsState : PermissionsState
) : BaseMessageEvent("PermissionRequestFinishedEvent")
