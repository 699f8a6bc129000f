/*
 * Reports an outage from the core: a mocked or unavailable location outage is queued as a legacy
 * event stamped with the current time, then the core's latest location state is set to that
 * outage.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.Outage
import com.dranetec.coresdk.android.model.SendOutageEffect
import com.dranetec.sdk.core.Core
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.events.LocationMockedOutage
import com.dranetec.sdk.events.LocationUnavailableOutage
import com.dranetec.sdk.events.OutageEvent
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.LatestOutage
import com.dranetec.sdk.utils.Time

internal class OutageEffectHandler(
    private val core: Core,
    private val eventsQueue: EventsQueue,
    private val legacyEventsMapper: LegacyEventsMapper
) : EffectHandler<SendOutageEffect> {
    override fun handle(effect: SendOutageEffect) {
        when (effect.outage) {
            // The event time is the moment of handling, not a time carried by the effect.
            Outage.MOCKED -> sendEvent(LocationMockedOutage(Time.now()))
            Outage.LOCATION -> sendEvent(LocationUnavailableOutage(Time.now()))
        }
        // The state update runs after the event is queued, for both outage kinds.
        core.updateLatestCoreLocationState(LatestOutage(effect.outage))
    }

    private fun sendEvent(outageEvent: OutageEvent) {
        eventsQueue.sendEvents(listOf(legacyEventsMapper.map(outageEvent)))
    }
}
