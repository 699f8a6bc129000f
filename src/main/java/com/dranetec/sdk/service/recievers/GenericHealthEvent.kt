package com.dranetec.sdk.service.recievers

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * An OS broadcast that matters to health reporting; eventType is the broadcast action.
 */
class GenericHealthEvent(eventType: String) : BaseMessageEvent(eventType)
