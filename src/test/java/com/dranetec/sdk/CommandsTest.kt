package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Intent
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.Time
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandsTest : SdkHarness() {

    /** The hints of the tracking starts and stops on the server, in the order they were recorded. */
    private fun DraneTec.changes() = server.events(deviceID).filter { it["type"] == "health" }
        .sortedBy { it["recorded_at"] as String }.map { it["data"] as Map<*, *> }
        .filter { it["value"] in listOf("resumption.started", "outage.stopped") }.map { it["hint"] }

    /** Android's part: Firebase delivers a data message to the receiver the manifest declares. */
    private fun push(payload: String) =
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("dranetec", payload))

    @Test
    fun settingsPushAndSdkCommandsStartAndStopTrackingAndSetAvailability() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val sdk = sdk()
        val id = sdk.deviceID
        val config = server.setConfig("c", """{"sync_debounce_interval": 0, "sync_while_tracking_interval": 1}""")
        server.setDeviceSettings(id, """{"config": "$config"}""")
        waitFor("the config") { server.device(id)?.get("config") == config }

        val now = Time.now().iso8601
        server.setDeviceSettings(id, """{"tracking": "START", "last_updated_at": "$now",
            "availability": {"status": true, "recorded_at": "$now"}}""")
        sdk.syncDeviceSettings()
        waitFor("the settings' start") { sdk.isRunning && serviceRunning && sdk.availability == Availability.AVAILABLE }

        push("""{"tracking": "STOP", "availability": {"status": false}}""")
        waitFor("the push's stop") { !sdk.isTracking && !serviceRunning && sdk.availability == Availability.UNAVAILABLE }

        sdk.start()
        waitFor("the SDK's start") { sdk.isRunning && serviceRunning }
        // Older settings no longer count; newer ones come with the periodic sync while tracking.
        server.setDeviceSettings(id, """{"tracking": "STOP", "last_updated_at": "${Time.now().iso8601}"}""")
        waitFor("the settings' stop") { !sdk.isTracking && !serviceRunning }
        waitFor("the events") { sdk.changes().size == 4 }
        assertEquals(listOf("settings.start", "push.stop", "tracking.resumed", "settings.stop"), sdk.changes())

        // A new push token is kept for the device's next registration (where, with no Firebase project
        // here, the SDK's own token fetch fails and clears it).
        DraneTecMessagingService().onNewToken("token-2")
        assertEquals("token-2", Injector.getAccountRepository().pushToken)
    }
}
