/*
 * Wraps a core SDK Location and takes the event time from the location's own recordedAt.
 */
package com.dranetec.sdk.events

import com.dranetec.coresdk.android.model.Location
import com.dranetec.sdk.utils.Time

data class LocationEvent(
        val location: Location
) : Event(Time.fromTimestamp(location.recordedAt))
