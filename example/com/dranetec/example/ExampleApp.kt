package com.dranetec.example

import android.content.pm.PackageInfo
import android.os.Looper
import com.dranetec.sdk.Config
import com.dranetec.sdk.DraneTec
import com.dranetec.sdk.utils.DraneTecInitProvider
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A short app that embeds the SDK, run under Robolectric, its Android host here.
 * Start it with `bash example/run.sh`, which first starts the API server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val api = System.getProperty("example.api", "http://localhost:8787/")
        val key = System.getProperty("example.key", "pk_example")
        // The device has Google Play services, and Android creates the SDK's init provider when the app starts.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionName = "24.1" })
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "com.dranetec.sdk.dranetecinitprovider")

        DraneTec.enableDebugLogging()
        val sdk = DraneTec.getInstance(key, Config.Builder().baseApiUrl(api).build())
        sdk.setDeviceName("Example phone")
            .setDeviceMetadata(mapOf("team" to "north", "shift" to 2))
        println("getDeviceID: ${sdk.deviceID}")
        println("same instance for the same key: ${sdk === DraneTec.getInstance(key)}")
        println("isTracking: ${sdk.isTracking}, availability: ${sdk.availability}")

        val received = { URL("${api}_admin/dump").readText() }
        val deadline = System.currentTimeMillis() + 20_000
        while (!received().contains("Example phone") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("server received: ${received()}")
    }
}
