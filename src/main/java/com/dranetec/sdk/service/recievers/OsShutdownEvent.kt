package com.dranetec.sdk.service.recievers

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * The OS is shutting down; eventType is the broadcast action.
 */
class OsShutdownEvent(eventType: String) : BaseMessageEvent(eventType)
