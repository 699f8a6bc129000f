package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import com.dranetec.sdk.GeotagResult.Error.Reason
import com.dranetec.sdk.models.GeotagProcessor
import com.dranetec.stub.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class GeotagTest : SdkHarness() {

    private fun fix(lat: Double) {
        // Lets 10 s pass on the main looper before each fix, as TrackingTest.fix does, so the fix
        // is not dropped as too close to the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The cast throws if the result is not an Error, so this also asserts failure.
     */
    private fun DraneTec.errorOf(data: Map<String, Any>?) = (addGeotag(data) as GeotagResult.Error).reason

    /** What the server holds: data, then the outage reason or the device's latitude, expected latitude and deviation. */
    private fun ApiServer.geotags(id: String) = customEvents(id).map {
        // Index 1 of the coordinates list is the latitude; the longitude comes first.
        fun lat(key: String) = ((it[key] as? Map<*, *>)?.get("coordinates") as? List<*>)?.get(1)
        // listOfNotNull drops missing fields, so an error geotag gives two items and a deviated
        // one five.
        listOfNotNull(it["data"], it["outage_reason"], lat("device_location"), lat("expected_location"), it["deviation"])
    }

    @Test
    fun geotagsCarryTheDeviceLocationWhileTrackingWithAFixAndWaitForTheNetwork() {
        val sdk = sdk()
        val id = sdk.deviceID
        assertEquals(Reason.NOT_TRACKING, sdk.errorOf(mapOf("stop" to 1)))
        // Null data is still saved, with an error message as its data and NOT_TRACKING.
        assertEquals(Reason.NOT_TRACKING, sdk.errorOf(null))
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        sdk.start()
        waitFor("tracking") { sdk.isRunning && serviceRunning }
        assertEquals(Reason.NO_GPS_SIGNAL, sdk.errorOf(mapOf("stop" to 2)))
        fix(52.1)
        waitFor("the fix") { sdk.latestLocation.isSuccess }
        val tagged = sdk.addGeotag(mapOf("stop" to 3)) as GeotagResult.Success
        assertEquals(52.1, tagged.deviceLocation.latitude, 0.0)
        // Four geotags: the two before tracking, the one without a fix and the tagged one.
        waitFor("the geotags on the server") { server.customEvents(id).size == 4 }
        // Geotags saved at the same time may reach the server in either order.
        assertEquals(setOf(listOf(mapOf("stop" to 1L), "NOT_TRACKING"),
            listOf(mapOf("error" to "Cannot create geotag with null or empty data"), "NOT_TRACKING"),
            listOf(mapOf("stop" to 2L), "NO_GPS_SIGNAL"), listOf(mapOf("stop" to 3L), 52.1)), server.geotags(id).toSet())

        // The server can't be reached while the device is online: the geotag stays queued, with no wait for a
        // network, which Android would report at once, over and over.
        val port = server.port()
        server.stop()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Only callbacks whose class is nested in GeotagProcessor count.
        fun callbacks() = shadowOf(connectivity).networkCallbacks.filter { it.javaClass.enclosingClass == GeotagProcessor::class.java }
        DraneTec.enableDebugLogging()
        sdk.addGeotag(mapOf("stop" to 4))
        waitFor("the failed send") { logged("GeotagProcessor", "Failed to send geotags") }
        shadowOf(Looper.getMainLooper()).idle()
        // While the device is online, a failed send registers no network callback.
        assertEquals(emptyList<Any>(), callbacks())
        // Offline: the geotags stay queued until Android reports a network again.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val expected = Location("").apply { latitude = 52.2; longitude = 13.4 }
        val deviated = sdk.addGeotag(mapOf("stop" to 5), expected) as GeotagResult.SuccessWithDeviation
        assertEquals(52.1, deviated.deviceLocation.latitude, 0.0)
        // 52.1 and 52.2 at the same longitude are 0.1 degree of latitude apart, about 11.1 km,
        // expected as 11127.
        assertEquals(11127, deviated.deviationDistance)
        waitFor("the geotags' wait for a network") { callbacks().isNotEmpty() }
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Assigning to server also lets the harness's @After stop the new one.
        server = ApiServer(port, key)
        // Android's part: the network is back, every waiting callback hears it.
        waitFor("the queued geotag") {
            // Called on every poll, so a callback registered between polls also hears the network.
            callbacks().forEach { it.onAvailable(connectivity.activeNetwork) }
            server.customEvents(id).isNotEmpty()
        }
        // Both queued geotags arrive, each tagged with the last fix at 52.1, the second also with
        // its expected latitude and deviation.
        assertEquals(setOf(listOf(mapOf("stop" to 4L), 52.1), listOf(mapOf("stop" to 5L), 52.1, 52.2, 11127L)), server.geotags(id).toSet())
    }
}
