/*
 * Singleton command for a denied activity permission; every read of l1Event builds a new
 * "outage.denied" L1Event.
 */
package com.dranetec.sdk.permissions

import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal object ActivityPermissionDenied : GeneralSDKStateChangeCommandWithL1Event() {
    override val l1Event: L1Event
        get() = L1Event(StartTrigger.PERMISSIONS, "outage.denied", "activity.permission_denied")
}
