package com.dranetec.sdk.service.eventbus

/**
 * Base of the events posted on the EventBus; eventType names the event.
 */
abstract class BaseMessageEvent(val eventType: String)
