package com.dranetec.sdk.eventbus

import com.dranetec.sdk.service.eventbus.BaseMessageEvent
import com.dranetec.sdk.utils.Time

/**
 * Tells whether locations arrive again (isAvailable) or have stopped, and since when.
 */
data class LocationAvailabilityChangedEvent(
        val isAvailable: Boolean,
        val changedTime: Time
) : BaseMessageEvent("LocationAvailabilityChangedEvent")
