/*
 * Reacts to a StartTrackingWithResumptionEffect by first queueing a health event and then starting
 * the DraneTecSDKService with the start action. The health event's hint comes from the getHint
 * extension below, which maps the effect's change source and change type to a fixed label. The
 * service start carries one boolean extra that is true only when the change came from the SDK, so
 * starts from push or settings go out with the flag false.
 */
package com.dranetec.sdk.effects

import android.content.Context
import android.os.Bundle
import com.dranetec.coresdk.android.model.StartTrackingWithResumptionEffect
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartTrigger

internal class StartTrackingWithResumptionEffectHandler(
    private val context: Context,
    private val eventFactory: EventFactory,
    private val eventsQueue: EventsQueue,
) : EffectHandler<StartTrackingWithResumptionEffect> {

    override fun handle(effect: StartTrackingWithResumptionEffect) {
        eventsQueue.sendEvents(listOf(eventFactory.getHealthEvent(
            L1Event(StartTrigger.CORE, "resumption.started", effect.getHint())
        )))
        // Bundle(1) is sized for the single extra, and the flag compares the source by identity,
        // so only TrackingChangeSource.SDK sets it true.
        startDranetecService(DraneTecSDKService.ACTION_START, Bundle(1).apply {
            putBoolean(
                "com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING",
                effect.trackingChangeSource === TrackingChangeSource.SDK
            )
        })
    }

    private fun startDranetecService(intentAction: String, extras: Bundle) {
        HTLogger.v(this::class.simpleName, "starting dranetec service with intent $intentAction, with extras $extras")
        // After logging the action and extras, the block sets the action and copies the extras
        // onto whatever the start call hands it.
        DraneTecSDKService.start(context) {
            action = intentAction
            putExtras(extras)
        }
    }
}

// Health event hint derived from where the change came from and what kind of change it is.
internal fun StartTrackingWithResumptionEffect.getHint(): String =
    when {
        // For example SDK with TRACKING gives tracking.resumed, while any pair not listed here,
        // such as a source outside these three, falls through to never.happens.
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.TRACKING -> "tracking.resumed"
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.AVAILABILITY -> "tracking.available"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.TRACKING -> "push.start"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.AVAILABILITY -> "push.available"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.TRACKING -> "settings.start"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.AVAILABILITY -> "settings.available"
        else -> "never.happens"
    }
