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
        waitFor("the device's name and metadata") { sentDevice(id, "Van 7", """{"team":"north"}""") }
        // Null name and metadata are sent as an empty name and an empty object.
        sdk.setDeviceName(null).setDeviceMetadata(null)
        waitFor("the cleared name and metadata") { sentDevice(id, "", "{}") }
    }

    /** Device updates may overtake each other on the way, so each is looked for among all the server took. */
    private fun sentDevice(id: String, name: String, meta: String) = server.requests().any {
        it["path"] == "/device-info/$id" && (it["body"] as Map<*, *>).let { b -> b["name"] == name && b["device-meta"] == meta }
    }

    @Test
    fun theAccountOfTheEarlierSettingsDatabaseIsKept() {
        app.openOrCreateDatabase("tray.db", 0, null).apply {
            execSQL("CREATE TABLE TrayPreferences (_id INTEGER PRIMARY KEY, KEY TEXT, VALUE TEXT, MODULE TEXT, CREATED INT, UPDATED INT, MIGRATED_KEY TEXT)")
            execSQL("INSERT INTO TrayPreferences (KEY, VALUE, MODULE) VALUES ('publishable_key', ?, 'com.dranetec.core.sdk'), " +
                "('device_id', 'EARLIER-DEVICE', 'com.dranetec.core.sdk'), ('is_account_valid', 'true', 'com.dranetec.core.sdk')", arrayOf(key))
            close()
        }
        // The app is updated: the first start of the new version finds only the earlier database.
        app.deleteDatabase("dranetec-settings.db")
        reboot()
        assertEquals("EARLIER-DEVICE", sdk().deviceID)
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
