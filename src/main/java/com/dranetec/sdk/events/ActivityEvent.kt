/*
 * Wraps a core SDK Activity and takes the event time from the activity's own recordedAt.
 */
package com.dranetec.sdk.events

import com.dranetec.coresdk.android.model.Activity
import com.dranetec.sdk.utils.Time

data class ActivityEvent(
        val activity: Activity
) : Event(Time.fromTimestamp(activity.recordedAt))
