package com.dranetec.sdk.service.health.receivers

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * The app moved to the foreground (true) or to the background (false).
 */
class VisibilityTransitionEvent(val isForeground: Boolean) : BaseMessageEvent("VisibilityTransitionEvent")
