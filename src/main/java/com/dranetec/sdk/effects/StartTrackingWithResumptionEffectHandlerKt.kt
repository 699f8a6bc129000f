package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.StartTrackingWithResumptionEffect
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType

// Health event hint derived from where the change came from and what kind of change it is.
internal fun StartTrackingWithResumptionEffect.getHint(): String =
    when {
        // Maps each source and type pair to a hint, e.g. PUSH with TRACKING gives "push.start";
        // any other pair, including a new source or type, falls through to "never.happens".
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.TRACKING -> "tracking.resumed"
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.AVAILABILITY -> "tracking.available"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.TRACKING -> "push.start"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.AVAILABILITY -> "push.available"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.TRACKING -> "settings.start"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.AVAILABILITY -> "settings.available"
        else -> "never.happens"
    }
