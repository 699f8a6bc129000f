/*
 * Passes the effect's detection interval, widened to Long, to the activity provider so activity
 * detection runs at the interval the core requests.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.RequestActivityUpdatesEffect
import com.dranetec.sdk.activity.ActivityProvider

internal class RequestActivityUpdatesHandler(private val activityProvider: ActivityProvider) :
    EffectHandler<RequestActivityUpdatesEffect> {
    override fun handle(effect: RequestActivityUpdatesEffect) {
        activityProvider.updateDetectionInterval(effect.detectionInterval.toLong())
    }
}
