/*
 * Sealed base for messages about availability changes; each subclass passes its own event type
 * name to BaseMessageEvent.
 */
package com.dranetec.sdk.eventbus

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

internal sealed class AvailabilityChangeEvent(
        eventType: String
) : BaseMessageEvent(eventType)
