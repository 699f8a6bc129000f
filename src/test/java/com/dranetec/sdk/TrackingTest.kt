package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.health.receivers.LocationProviderStateBroadcastReceiver
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.stub.ApiServer
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class TrackingTest : SdkHarness() {

    /**
     * Listener calls in order; errors carry their code, as in "error 4".
     */
    private val heard = mutableListOf<String>()
    private val listener = object : TrackingStateObserver.OnTrackingStateChangeListener {
        override fun onTrackingStart() { heard += "start" }
        override fun onTrackingStop() { heard += "stop" }
        override fun onError(error: TrackingError) { heard += "error ${error.code}" }
    }
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /** Feeds a fix to the device's location source, far enough after the last one not to be dropped. */
    private fun fix(lat: Double, mock: Boolean = false) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis()
            // isMock marks the fix as coming from a mock provider, which
            // mockedFixesAreAnOutageUnlessAllowed relies on.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); isMock = mock
        })
    }

    /**
     * Every server event of this device with the given type, in the order the server returns them.
     */
    private fun events(type: String) = server.events(sdk().deviceID).filter { it["type"] == type }

    /**
     * Each health event as its value and hint joined by a space, such as "status.update sdk.stop".
     */
    private fun health() = events("health").map { (it["data"] as Map<*, *>).let { d -> "${d["value"]} ${d["hint"]}" } }

    /** Latitudes of the location events on the server, in the order they were recorded. */
    private fun latitudes() = events("location").sortedBy { it["recorded_at"] as String }
        .map { (((it["data"] as Map<*, *>)["location"] as Map<*, *>)["coordinates"] as List<*>)[1] }

    /**
     * Fails unless exactly one notification is posted; gives its title and text.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        .let { shadowOf(it).contentTitle to shadowOf(it).contentText }

    private fun startTracking(): DraneTec {
        // Debug logging is on for every test that starts here, so logged can find the SDK's lines.
        DraneTec.enableDebugLogging()
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val sdk = sdk().addTrackingListener(listener)
        // Registering the listener first reports the current, stopped state.
        waitFor("the listener") { heard == listOf("stop") }
        sdk.start()
        // Waits for the SDK's flags, the harness's running service, and the start heard after the
        // stop.
        waitFor("tracking") { sdk.isTracking && sdk.isRunning && serviceRunning && heard == listOf("stop", "start") }
        return sdk
    }

    @Test
    fun startSendsLocationsInOrderUntilStop() {
        // Set before the start, so the first notification already uses it.
        val sdk = sdk().setTrackingNotificationConfig(ServiceNotificationConfig(title = "On duty", body = "Sharing your route"))
        // Before any start the latest location is an error, not a value.
        assertEquals(OutageReason.NOT_TRACKING, sdk.latestLocation.error)
        startTracking()
        // The tracking state, with the device id, is broadcast to this app alone.
        val states = shadowOf(app).broadcastIntents.filter { it.action == TrackingStateObserver.ACTION_TRACKING_STATE }
        // Each tracking-state broadcast must name a component or this app's package.
        assertTrue(states.isNotEmpty() && states.all { it.component != null || it.`package` == app.packageName })
        waitFor("the notification") { notification() == ("On duty" to "Sharing your route") }
        sdk.setTrackingNotificationConfig(ServiceNotificationConfig(title = "Paused", body = "Back soon"))
        // Changing the config while tracking updates the posted notification.
        waitFor("the new notification") { notification() == ("Paused" to "Back soon") }
        // Without a Firebase project the push token step fails, and tracking goes on.
        assertTrue((server.device(sdk.deviceID)!!["push_token_error"] as String).contains("FirebaseApp"))

        // Each fix comes 10 s after the last, so all three are sent, in order.
        fix(52.1); fix(52.2); fix(52.3)
        waitFor("locations") { latitudes() == listOf(52.1, 52.2, 52.3) }
        assertEquals(52.3, sdk.latestLocation.value.latitude, 0.0)
        val answers = mutableListOf<Result<Location, OutageReason>>()
        sdk.getCurrentLocation { answers += it }
        waitFor("the current location") { answers.isNotEmpty() }
        // Advances another 30 s after the answer, so a second, late answer would make single()
        // fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(52.3, answers.single().value.latitude, 0.0)

        // Delivers a walking activity as activity recognition would; it must become an activity
        // event on the server.
        ActivityRecognitionClient.deliver(app, ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivity.WALKING, 90)), System.currentTimeMillis(), 0))
        waitFor("the activity") { events("activity").isNotEmpty() }

        sdk.stop()
        waitFor("stop") { !sdk.isTracking && !sdk.isRunning && !serviceRunning && heard.last() == "stop" }
        waitFor("the stop status") { "status.update sdk.stop" in health() }
        // Stopping removes the GPS location request.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        fix(52.4)
        // The fix after the stop adds no location event to the three earlier ones.
        assertEquals(3, events("location").size)
        assertEquals(OutageReason.NOT_TRACKING, sdk.latestLocation.error)

        // Stopped and at once started again: the stop does not end the service that the start needs.
        sdk.start()
        waitFor("tracking") { sdk.isRunning && serviceRunning }
        sdk.stop()
        // services = false leaves the stop intent undelivered, so the next start arrives before
        // the service handles the stop.
        waitFor("the stop's intent", services = false) { shadowOf(app).peekNextStartedService()?.action == DraneTecSDKService.ACTION_STOP }
        sdk.start()
        // Both intents are delivered and the service still runs; the harness ignores the stopSelf
        // whose id is older than the latest start.
        waitFor("tracking after the stop") { sdk.isTracking && sdk.isRunning && serviceRunning && shadowOf(app).peekNextStartedService() == null }
    }

    @Test
    fun mockedFixesAreAnOutageUnlessAllowed() {
        val sdk = startTracking()
        // No fix comes for the current location: it is reported as no GPS signal.
        val answers = mutableListOf<Result<Location, OutageReason>>()
        sdk.getCurrentLocation { answers += it }
        // Advances 31 s with no fix, after which the pending request answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the answer") { answers.isNotEmpty() }
        assertEquals(OutageReason.NO_GPS_SIGNAL, answers.single().error)
        fix(52.1, mock = true)
        // The mocked fix is reported as a software outage and is not sent as a location.
        waitFor("the mocked outage") { "outage.software location.mocked" in health() }
        sdk.allowMockLocations()
        fix(52.2, mock = true)
        // Once mocks are allowed, a mocked fix is sent, and the earlier mocked 52.1 never appears.
        waitFor("the mocked fix") { latitudes() == listOf(52.2) }
    }

    @Test
    fun locationServicesOffAndOnWhileTracking() {
        val sdk = startTracking()
        fix(52.1)
        shadowOf(locationManager).setLocationEnabled(false)
        // The receiver is called directly with the broadcast Android sends when providers change.
        LocationProviderStateBroadcastReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The outage is reported both as a health event and to the listener as error 4.
        waitFor("the outage") { "outage.disabled location.disabled" in health() && heard.last() == "error 4" }
        assertEquals(OutageReason.LOCATION_SERVICE_DISABLED, sdk.latestLocation.error)
        shadowOf(locationManager).setLocationEnabled(true)
        LocationProviderStateBroadcastReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Turning location back on gives a resumption event.
        waitFor("the resumption") { "resumption.enabled location.enabled" in health() }
        // The device's language changes while tracking.
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        // A locale change while tracking sends a status update.
        waitFor("the status update") { "status.update locale.changed" in health() }
    }

    @Test
    fun eventsThatFailToSendStayQueuedUntilTheNextSend() {
        startTracking()
        // Kept so the replacement server listens where the SDK sends.
        val port = server.port()
        server.stop()
        fix(52.1)
        // A send already on its way when the server stopped may fail before the fix is queued.
        waitFor("the failed send, the fix queued") {
            // Finds the line only because startTracking turned on debug logging.
            logged("EventsQueue", "post events network request failed") &&
                DBHelper.getInstance(app).getObjects(100, emptyList()).first.count { it.type == "location" } == 1
        }
        server = ApiServer(port, key)
        fix(52.2)
        // The next send delivers the queued fix before the new one.
        waitFor("the queued location and the new one") { latitudes() == listOf(52.1, 52.2) }
        // A refusal whose charset can't be read has no readable body.
        val refusal = NetworkResponse(400, "trial ended".toByteArray(), false, 0, listOf(Header("Content-Type", "text/plain; charset=no such charset")))
        // The unreadable charset gives an empty body string rather than an exception.
        assertEquals("", StaticUtilsAdapter().getErrorResponseBody(VolleyError(refusal)))
    }

    @Test
    fun aStartTheServiceGetsBeforeTheAppHasAnAccountStopsIt() {
        // A start intent sent before any sdk() call, so the SDK has no account yet.
        app.startService(Intent(app, DraneTecSDKService::class.java).setAction(DraneTecSDKService.ACTION_START))
        // The service handles it and stops itself, leaving no start queued.
        waitFor("the service to stop itself") { shadowOf(app).peekNextStartedService() == null && !serviceRunning }
    }
}
