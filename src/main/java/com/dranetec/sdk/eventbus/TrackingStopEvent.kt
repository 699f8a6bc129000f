package com.dranetec.sdk.eventbus

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * A singleton, so every tracking stop shares one instance with a fixed event type.
 */
internal object TrackingStopEvent : BaseMessageEvent("TrackingStopEvent")
