/*
 * Queues one health event labelled status.update and sdk.stop, created by the event factory for
 * the effect's date; it mirrors the start handler apart from the second label.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SendStopStatusUpdateEffect
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.service.EventsQueue

internal class SendStopStatusUpdateEffectHandler(
    private val eventFactory: EventFactory,
    private val eventsQueue: EventsQueue
) : EffectHandler<SendStopStatusUpdateEffect> {
    override fun handle(effect: SendStopStatusUpdateEffect) {
        eventsQueue.sendEvents(
            listOf(
                eventFactory.getHealthEventForTime(
                    "status.update",
                    "sdk.stop",
                    effect.date
                )
            )
        )
    }
}
