/*
 * Holds the dependencies shared by all syncs and builds a new DeviceStateSyncStep for each
 * trigger, so callers supply only the SyncTrigger. Every step gets the same scheduler and
 * SdkServiceState, which is what lets steps from different triggers cancel one another's pending
 * SYNC task and share one lastSyncTime.
 */
package com.dranetec.sdk.service.sync

import com.google.gson.Gson
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.timer.TimedScheduler
import kotlinx.coroutines.flow.StateFlow

internal class DeviceSyncStepFactory(private val networkManager: AuthorizedNetworkManager,
                            private val config: StateFlow<HTConfig>,
                            private val sdkServiceState: SdkServiceState,
                            private val scheduler: TimedScheduler,
                            private val gson: Gson) {

   fun create(trigger: SyncTrigger) = DeviceStateSyncStep(networkManager = networkManager,
            config = config,
            sdkServiceState = sdkServiceState,
            trigger = trigger,
            scheduler =  scheduler,
            gson = gson)
}
