package com.dranetec.sdk.networking

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * Posted when the server refuses access because the trial has ended.
 */
internal class AccessDeniedEvent : BaseMessageEvent("AccessDeniedEvent")
