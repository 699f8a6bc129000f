package com.dranetec.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class InitTest : SdkHarness() {

    @Test
    fun initialiseRegistersTheDeviceWithItsNameAndMetadata() {
        val sdk = sdk().setDeviceName("Van 7").setDeviceMetadata(mapOf("team" to "north"))
        val id = sdk.deviceID
        assertNotNull(id)
        assertSame(sdk, DraneTec.getInstance(key))
        waitFor("the device's name and metadata") {
            server.device(id)?.let { it["name"] == "Van 7" && it["device-meta"] == """{"team":"north"}""" } == true
        }
        // Null name and metadata are sent as an empty name and an empty object.
        sdk.setDeviceName(null).setDeviceMetadata(null)
        waitFor("the cleared name and metadata") {
            server.device(id)!!.let { it["name"] == "" && it["device-meta"] == "{}" }
        }
    }

    @Test
    fun keysTheServerDoesNotKnowOrThatAreEmptyAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { DraneTec.getInstance("") }
        assertThrows(IllegalArgumentException::class.java) { DraneTec.getInstance(null) }

        val firstDevice = sdk().deviceID
        val unknown = sdk("pk_unknown")
        // A new key switches account, with a device of its own.
        assertNotEquals(firstDevice, unknown.deviceID)
        val errors = mutableListOf<TrackingError>()
        unknown.addTrackingListener(object : TrackingStateObserver.OnTrackingStateChangeListener {
            override fun onTrackingStart() {}
            override fun onTrackingStop() {}
            override fun onError(error: TrackingError) { errors += error }
        })
        waitFor("the invalid key error") { errors.isNotEmpty() }
        assertEquals(1, errors.first().code)
        assertEquals(null, server.device(unknown.deviceID))
    }
}
