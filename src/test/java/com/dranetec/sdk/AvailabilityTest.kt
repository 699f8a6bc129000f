/*
 * Checks that availability set through the SDK is heard by an availability listener and reaches
 * the server's device settings. A config with no sync debounce lets each change be synced at once,
 * so both checks can wait on the same change.
 */
package com.dranetec.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class AvailabilityTest : SdkHarness() {

    @Test
    fun availabilityIsKeptHeardAndSentWithTheNextSync() {
        val sdk = sdk()
        // Settings with a config that lets syncs follow each other at once.
        val config = server.setConfig("c", """{"sync_debounce_interval": 0}""")
        server.setDeviceSettings(sdk.deviceID, """{"config": "$config"}""")
        waitFor("the config") { server.device(sdk.deviceID)?.get("config") == config }
        // Reads availability.status from the server's settings; null until a sync has sent it.
        fun onServer() = (server.settings(sdk.deviceID)["availability"] as? Map<*, *>)?.get("status")

        val heard = mutableListOf<String>()
        sdk.addAvailabilityListener(object : AvailabilityStateObserver.OnAvailabilityStateChangeListener {
            override fun onAvailable() { heard += "available" }
            override fun onUnavailable() { heard += "unavailable" }
            override fun onError(error: AvailabilityError) { heard += "error" }
        })
        // Adding a listener reports the current state at once, here unavailable.
        waitFor("the current state") { heard == listOf("unavailable") }

        sdk.setAvailability(Availability.AVAILABLE)
        waitFor("available") { sdk.availability == Availability.AVAILABLE && heard.last() == "available" && onServer() == true }
        sdk.setAvailability(Availability.UNAVAILABLE)
        waitFor("unavailable") { sdk.availability == Availability.UNAVAILABLE && heard.last() == "unavailable" && onServer() == false }
        // Each change is heard exactly once, with nothing repeated or lost.
        assertEquals(listOf("unavailable", "available", "unavailable"), heard)
    }
}
