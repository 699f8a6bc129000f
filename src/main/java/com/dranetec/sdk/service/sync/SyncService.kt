package com.dranetec.sdk.service.sync

/**
 * Syncs the device settings with the server for the given trigger.
 */
interface SyncService {
    fun executeSync(trigger: SyncTrigger)
}
