package com.dranetec.sdk.service.health

import com.dranetec.sdk.service.eventbus.BaseMessageEvent

/**
 * Location providers were switched on or off; eventType tells which.
 */
class LocationSettingsChangedEvent(eventType: String) : BaseMessageEvent(eventType) {
    companion object {
        const val LOCATION_PROVIDER_DISABLED = "LOCATION_PROVIDER_DISABLED"
    }
}
