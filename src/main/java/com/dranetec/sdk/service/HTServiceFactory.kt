/*
 * Creates services from a held context and location sensor; getHealthService builds a new
 * HealthService on each call, passing the config flow, events queue, service state, scheduler and
 * sync service straight through.
 */
package com.dranetec.sdk.service

import android.content.Context
import android.location.Location
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.service.health.HealthService
import com.dranetec.sdk.service.sync.SyncService
import com.dranetec.sdk.service.timer.TimedScheduler
import kotlinx.coroutines.flow.StateFlow

internal class HTServiceFactory(private val ctx: Context,
                                private val locationSensor: OsSensor<Location>) {
    fun getHealthService(config: StateFlow<HTConfig>,
                         sdkServiceState: SdkServiceState,
                         eventsQueue: EventsQueue,
                         timedScheduler: TimedScheduler,
                         syncService: SyncService): HealthService {
        // The constructor takes the queue before the service state, the reverse of this method's
        // parameter order.
        return HealthService( config, eventsQueue, sdkServiceState, timedScheduler, syncService)
    }


}
