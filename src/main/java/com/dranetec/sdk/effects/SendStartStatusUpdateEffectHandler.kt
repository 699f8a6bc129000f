/*
 * Turns a start status effect into one health event built by the event factory from the labels
 * status.update and sdk.start at the effect's date, and queues it as a single-event batch.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SendStartStatusUpdateEffect
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.service.EventsQueue

internal class SendStartStatusUpdateEffectHandler(
    private val eventFactory: EventFactory,
    private val eventsQueue: EventsQueue
) : EffectHandler<SendStartStatusUpdateEffect> {
    override fun handle(effect: SendStartStatusUpdateEffect) {
        eventsQueue.sendEvents(
            listOf(
                eventFactory.getHealthEventForTime(
                    "status.update",
                    "sdk.start",
                    effect.date
                )
            )
        )
    }
}
