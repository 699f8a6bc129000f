/*
 * Turns a send-activity effect into a single legacy-format event: the effect's activity is wrapped
 * in an ActivityEvent, mapped through the legacy mapper and queued as a one-element batch.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SendActivityEffect
import com.dranetec.sdk.events.ActivityEvent
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.service.EventsQueue

internal class ActivityHandler(
    private val eventsQueue: EventsQueue,
    private val legacyEventsMapper: LegacyEventsMapper,
) : EffectHandler<SendActivityEffect> {
    override fun handle(effect: SendActivityEffect) {
        eventsQueue.sendEvents(
            listOf(
                legacyEventsMapper.map(
                    ActivityEvent(effect.activity),
                )
            )
        )
    }
}
