package com.dranetec.sdk.eventbus

import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * Data class, so removing a sticky copy matches any event with an equal error.
 */
internal data class TrackingErrorEvent(
        @JvmField val error: TrackingError
) : BaseMessageEvent("TrackingErrorEvent")
