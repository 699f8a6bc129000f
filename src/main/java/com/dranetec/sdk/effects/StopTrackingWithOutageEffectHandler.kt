package com.dranetec.sdk.effects

import android.content.Context
import com.dranetec.coresdk.android.model.StopTrackingWithOutageEffect
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal class StopTrackingWithOutageEffectHandler(
    private val context: Context,
    private val eventFactory: EventFactory,
    private val eventsQueue: EventsQueue,
) : EffectHandler<StopTrackingWithOutageEffect> {
    override fun handle(effect: StopTrackingWithOutageEffect) {
        eventsQueue.sendEvents(listOf(eventFactory.getHealthEvent(
            L1Event(StartTrigger.CORE, "outage.stopped", effect.getHint())
        )))
        // Stop is sent only while the service runs, so a repeated outage effect still sends its
        // health event but issues no second stop.
        if (DraneTecSDKService.isRunning(context)) {
            DraneTecSDKService.stop(context) {
                action = DraneTecSDKService.ACTION_STOP
            }
        }
    }
}
