/*
 * Reacts to a StopTrackingWithOutageEffect by queueing a health event and then stopping the
 * DraneTecSDKService if it is running. The event's hint comes from the getHint extension below,
 * which maps the effect's change source and change type to a stop or unavailable label. The event
 * is queued even when the service is already stopped.
 */
package com.dranetec.sdk.effects

import android.content.Context
import com.dranetec.coresdk.android.model.StopTrackingWithOutageEffect
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType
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
        // The stop call, with ACTION_STOP as its action, is skipped when isRunning reports the
        // service is not running, so the effect then only records the health event.
        if (DraneTecSDKService.isRunning(context)) {
            DraneTecSDKService.stop(context) {
                action = DraneTecSDKService.ACTION_STOP
            }
        }
    }
}

// Health event hint derived from where the change came from and what kind of change it is.
internal fun StopTrackingWithOutageEffect.getHint(): String =
    when {
        // For example PUSH with AVAILABILITY gives push.unavailable, while any pair not listed
        // here falls through to never.happens.
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.TRACKING -> "tracking.paused"
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.AVAILABILITY -> "tracking.unavailable"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.TRACKING -> "push.stop"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.AVAILABILITY -> "push.unavailable"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.TRACKING -> "settings.stop"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.AVAILABILITY -> "settings.unavailable"
        else -> "never.happens"
    }
