package com.dranetec.sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dranetec.sdk.repositories.getValidThroughMilliSeconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : SdkHarness() {

    private fun syncs() = server.requests().count { it["path"] == "/device-settings" }

    /** Android's part: the app comes to the foreground or leaves it, in the process lifecycle the SDK observes. */
    private fun app(event: Lifecycle.Event) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device's settings name a config; waits until the SDK fetched and applied it. */
    private fun DraneTec.useConfig(name: String, json: String, sync: () -> Unit = {}) = apply {
        val url = server.setConfig(name, json)
        server.setDeviceSettings(deviceID, """{"config": "$url"}""")
        sync()
        waitFor("config $name") { server.device(deviceID)?.get("config") == url }
    }

    @Test
    fun settingsGiveAConfigWhoseGatesAndDebounceRuleTheAutomaticSyncs() {
        // The first sync, on getInstance, brings the config.
        val sdk = sdk().useConfig("quiet", """{"auto_sync_is_enabled": false, "sync_debounce_interval": 0}""")
        val before = syncs()
        sdk()
        app(Lifecycle.Event.ON_START)
        sdk.syncDeviceSettings()
        waitFor("the user's sync only") { syncs() == before + 1 }
        app(Lifecycle.Event.ON_STOP)

        // Automatic syncs on, at most one per 2 s: the app's next start syncs once 2 s have passed.
        sdk.useConfig("debounced", """{"sync_debounce_interval": 2}""") { sdk.syncDeviceSettings() }
        val synced = syncs()
        val since = System.currentTimeMillis()
        app(Lifecycle.Event.ON_START)
        waitFor("the app start's sync") { syncs() == synced + 1 }
        assertTrue(System.currentTimeMillis() - since >= 1000)
        app(Lifecycle.Event.ON_STOP)

        // A config that is not a JSON object fails the config step.
        DraneTec.enableDebugLogging()
        server.setDeviceSettings(sdk.deviceID, """{"config": "${server.setConfig("list", "[1]")}"}""")
        sdk.syncDeviceSettings()
        waitFor("the failed config") { logged("UpdateConfigStep", "Cannot get config from url") }
    }

    @Test
    fun aServerThatKeepsRefusingTheTokensEndsTheSyncAsAFailure() {
        // Tokens are base64url: "_" and "-" are part of their alphabet.
        assertEquals(1_700_000_000_000, getValidThroughMilliSeconds("e30.eyJzdWIiOiI_Pz4iLCJleHAiOjE3MDAwMDAwMDB9.s"))
        DraneTec.enableDebugLogging()
        server.tokenTtlSeconds = -60
        sdk()
        // After its retries with new tokens, the sync hears the refusal.
        waitFor("the failed sync") { logged("DeviceStateSyncStep", "device sync step failed") }
    }
}
