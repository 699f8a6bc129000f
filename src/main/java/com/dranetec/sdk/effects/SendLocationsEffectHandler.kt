/*
 * Queues every location from the effect as a legacy event, then records the newest one as the
 * service's last update time and as the core's latest location state.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SendLocationsEffect
import com.dranetec.sdk.core.Core
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.events.LocationEvent
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.LatestLocation
import com.dranetec.sdk.service.SdkServiceState

internal class SendLocationsEffectHandler(
    private val core: Core,
    private val sdkServiceState: SdkServiceState,
    private val eventsQueue: EventsQueue,
    private val legacyEventsMapper: LegacyEventsMapper
) : EffectHandler<SendLocationsEffect> {

    override fun handle(effect: SendLocationsEffect) {
        // Events are queued in the order the effect lists them, not sorted by time.
        eventsQueue.sendEvents(effect.locations.map {
            legacyEventsMapper.map(LocationEvent(it))
        })
        // last() throws NoSuchElementException if the effect carries no locations; sortedBy is
        // stable, so among equal recordedAt values the one listed later wins.
        effect.locations.sortedBy { it.recordedAt }.last().also {
            sdkServiceState.apply {
                lastLocationUpdateTime = it.recordedAt
            }
            core.updateLatestCoreLocationState(LatestLocation(it))
        }
    }
}
