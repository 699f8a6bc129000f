package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.StopTrackingWithOutageEffect
import com.dranetec.coresdk.android.model.TrackingChangeSource
import com.dranetec.coresdk.android.model.TrackingChangeType

// Health event hint derived from where the change came from and what kind of change it is.
internal fun StopTrackingWithOutageEffect.getHint(): String =
    when {
        // Mirrors the start hints with stop-side names, e.g. SETTINGS with AVAILABILITY gives
        // "settings.unavailable"; unmatched pairs fall through to "never.happens".
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.TRACKING -> "tracking.paused"
        trackingChangeSource === TrackingChangeSource.SDK && trackingChangeType === TrackingChangeType.AVAILABILITY -> "tracking.unavailable"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.TRACKING -> "push.stop"
        trackingChangeSource === TrackingChangeSource.PUSH && trackingChangeType === TrackingChangeType.AVAILABILITY -> "push.unavailable"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.TRACKING -> "settings.stop"
        trackingChangeSource === TrackingChangeSource.SETTINGS && trackingChangeType === TrackingChangeType.AVAILABILITY -> "settings.unavailable"
        else -> "never.happens"
    }
