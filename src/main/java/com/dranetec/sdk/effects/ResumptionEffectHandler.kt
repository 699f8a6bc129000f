/*
 * Reports that location became available again: the effect's own timestamp becomes a
 * LocationUnavailableResumption event, which is mapped to the legacy format and queued alone.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SendResumptionEffect
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.events.LocationUnavailableResumption
import com.dranetec.sdk.events.ResumptionEvent
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.utils.Time

internal class ResumptionEffectHandler(
    private val eventsQueue: EventsQueue,
    private val legacyEventsMapper: LegacyEventsMapper
) : EffectHandler<SendResumptionEffect> {
    override fun handle(effect: SendResumptionEffect) {
        // Unlike outages, the event time comes from the effect rather than from the clock at
        // handling.
        sendEvent(LocationUnavailableResumption(Time.fromTimestamp(effect.date)))
    }

    private fun sendEvent(resumptionEvent: ResumptionEvent) {
        eventsQueue.sendEvents(listOf(legacyEventsMapper.map(resumptionEvent)))
    }
}
