/*
 * Robolectric tests for the SDK's permission flow. They cover the foreground-then-background
 * location request run by PermissionsRequestActivity, the maker-specific WhitelistingActivity, the
 * blockers that DraneTec.getBlockers reports, and the health event sent to the test server when
 * permissions change while tracking. The test object subscribes to the default EventBus to collect
 * each finished request's state in finished, and a tracking listener collects errors.
 * startedActivity pulls the intent the SDK launched out of the shadow application. answer then
 * plays Android's part of a permission dialog. Each activity must be built with setup() from that
 * intent before answer can read the request it made.
 */
package com.dranetec.sdk.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.dranetec.sdk.Blocker
import com.dranetec.sdk.DraneTec
import com.dranetec.sdk.R
import com.dranetec.sdk.SdkHarness
import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.TrackingStateObserver
import com.dranetec.sdk.eventbus.PermissionRequestFinishedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class PermissionsTest : SdkHarness() {
    /**
     * Filled in arrival order by onFinished, so index 0 is the first request's outcome and index 1
     * the second's.
     */
    private val finished = mutableListOf<PermissionsState>()
    private val errors = mutableListOf<TrackingError>()
    /**
     * The order matters: answer compares the requested array with assertArrayEquals, which is
     * order-sensitive.
     */
    private val foreground = arrayOf(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)

    /**
     * Only the first test registers with EventBus, so in the other tests nothing arrives here and
     * finished stays empty.
     */
    @Subscribe
    internal fun onFinished(event: PermissionRequestFinishedEvent) { finished += event.permissionsState }

    /** The next activity the SDK started (the permission dialogs Android starts in between are skipped). */
    private fun startedActivity(): Intent {
        // Set from inside the condition lambda, because that lambda has to return a Boolean rather
        // than the intent.
        var intent: Intent? = null
        waitFor("an activity to start") {
            // generateSequence keeps taking queued intents until one is null, and firstOrNull
            // stops at the first one for this app's package. Intents from other packages before
            // it, such as the system permission dialog, are consumed and dropped; later ones stay
            // queued.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.packageName == app.packageName }
                ?.also { intent = it } != null
        }
        return intent!!
    }

    /** Android's part: shows the request the activity made and answers it. */
    private fun answer(activity: Activity, expected: Array<String>, vararg granted: String) {
        // This is the activity's most recent requestPermissions call, so two answers in a row work
        // only if the first answer made the activity send the next request.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(expected, request.requestedPermissions)
        // Grants and denials go to the shadow application, so the SDK's later permission checks
        // see the new state.
        shadowOf(app).grantPermissions(*granted)
        // Whatever was asked but not listed in granted is denied. For example, answer(activity,
        // [BACKGROUND]) with no granted names denies background access.
        shadowOf(app).denyPermissions(*expected.filter { it !in granted }.toTypedArray())
        // Results keep the order of expected. For foreground with both granted this gives
        // [GRANTED, GRANTED].
        val results = expected.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
        // Results dispatched under the "@android:requestPermissions:" prefix are routed by
        // Activity to onRequestPermissionsResult, as after a real dialog.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, expected).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    @Test
    fun requestAsksForegroundThenBackgroundAndReportsTheOutcome() {
        EventBus.getDefault().register(this)
        // With the background requirement off, only the foreground pair is requested.
        val sdk = sdk().backgroundTrackingRequirement(false)
        sdk.addTrackingListener(object : TrackingStateObserver.OnTrackingStateChangeListener {
            override fun onTrackingStart() {}
            override fun onTrackingStop() {}
            override fun onError(error: TrackingError) { errors += error }
        })
        sdk.requestPermissionsIfNecessary()
        // setup() drives the activity through create, start and resume, so it has made its request
        // before answer reads it.
        val first = Robolectric.buildActivity(PermissionsRequestActivity::class.java, startedActivity()).setup().get()
        // Background access not asked for: the foreground answer ends the request, short of full access.
        answer(first, foreground, *foreground)
        assertTrue(first.isFinishing)
        // The error comes through the listener asynchronously, so the test waits for it before
        // checking.
        waitFor("the error") { errors.isNotEmpty() }
        assertEquals(listOf(PermissionsState(LocationPermissionStatus.PRECISE_FOREGROUND_ONLY, ActivityPermissionStatus.GRANTED)), finished)
        // single() also fails unless exactly one error arrived by now.
        assertEquals(3, errors.single().code)

        // The same SDK object is reused with the requirement switched on, so finished and errors
        // keep the first round's entries.
        sdk.backgroundTrackingRequirement(true).requestPermissionsIfNecessary()
        val second = Robolectric.buildActivity(PermissionsRequestActivity::class.java, startedActivity()).setup().get()
        answer(second, foreground, *foreground)
        // The background request follows, with its hint.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To track in the background, choose"))
        // Still one entry: the foreground answer alone does not finish a request that needs
        // background access.
        assertEquals(1, finished.size)
        answer(second, arrayOf(ACCESS_BACKGROUND_LOCATION), ACCESS_BACKGROUND_LOCATION)
        assertTrue(second.isFinishing)
        // finished[1] is the state reported when this second request ended.
        assertEquals(LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND, finished[1].locationPermissionStatus)

        // All granted: nothing is asked.
        while (shadowOf(app).nextStartedActivity != null) continue
        sdk.requestPermissionsIfNecessary()
        // Runs anything posted to the main looper, so an activity start queued by the request
        // would already be recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // The second round and the no-op request added no error to the first one.
        assertEquals(1, errors.size)
        EventBus.getDefault().unregister(this)
    }

    private fun whitelisting(manufacturer: String): WhitelistingActivity {
        // Build.MANUFACTURER is set before the activity is built so that setup() reads the new
        // maker.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        return Robolectric.buildActivity(WhitelistingActivity::class.java, Intent(app, WhitelistingActivity::class.java)).setup().get()
    }

    /**
     * Gives null for a view that is not shown, so assertNull below means the section is hidden
     * rather than empty.
     */
    private fun WhitelistingActivity.text(id: Int) = findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()

    @Test
    fun whitelistingScreenIsShownOnceWithTheBrandsSteps() {
        // With every permission already granted, the request moves straight on to the whitelisting
        // screen.
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        // The maker's own settings screen is there.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(WhitelistingActivity.HUAWEI_PACKAGE, WhitelistingActivity.HUAWEI_COMPONENT))
        val sdk = sdk().requestPermissionsIfNecessary()
        val huawei = Robolectric.buildActivity(WhitelistingActivity::class.java, startedActivity()).setup().get()
        assertEquals("Keep tracking running on your Huawei phone", huawei.text(R.id.ht_whitelist_setting_title))
        assertEquals("Auto-start", huawei.text(R.id.ht_autostsart_header))
        assertTrue(huawei.text(R.id.ht_autostart_text)!!.startsWith("Open Settings > Apps > App launch and find com.dranetec.sdk."))
        assertTrue(huawei.text(R.id.ht_lock_app_text)!!.startsWith("Open recent apps and swipe down on com.dranetec.sdk"))
        huawei.findViewById<Button>(R.id.ht_whitelisting_button_settings).performClick()
        // Read directly rather than through startedActivity, which would skip this intent because
        // its package is not the app's.
        assertEquals(WhitelistingActivity.HUAWEI_COMPONENT, shadowOf(app).nextStartedActivity.component!!.className)
        huawei.findViewById<Button>(R.id.ht_bDontkillmyapp).performClick()
        assertEquals("https://dontkillmyapp.com/huawei#user-solution-title", shadowOf(app).nextStartedActivity.dataString)
        huawei.findViewById<Button>(R.id.ht_whitelisting_button_done).performClick()
        assertTrue(huawei.isFinishing)
        // The prompt was shown: it is not shown again.
        shadowOf(Looper.getMainLooper()).idle()
        sdk.requestPermissionsIfNecessary()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // Later screens are built directly by whitelisting(), because the SDK no longer starts the
        // prompt once it has been shown.
        val samsung = whitelisting("samsung")
        assertNull(samsung.text(R.id.ht_autostart_text))
        assertNull(samsung.text(R.id.ht_lock_app_text))
        assertTrue(samsung.text(R.id.ht_battery_manager_text)!!.startsWith("Open Settings > Apps > com.dranetec.sdk > Battery"))
        // No vendor screen on this device: the settings button opens the app's details.
        samsung.findViewById<Button>(R.id.ht_whitelisting_button_settings).performClick()
        assertEquals("package:com.dranetec.sdk", shadowOf(app).nextStartedActivity.dataString)
        val onePlus = whitelisting("OnePlus")
        assertEquals(listOf("Auto-launch", "Battery optimisation"), listOf(onePlus.text(R.id.ht_autostsart_header), onePlus.text(R.id.ht_battery_manager_header)))
        assertEquals("Open Settings > Apps > Auto-launch and turn on com.dranetec.sdk.", onePlus.text(R.id.ht_autostart_text))
        assertEquals("Open Security > Permissions > Autostart and turn on com.dranetec.sdk.", whitelisting("Xiaomi").text(R.id.ht_autostart_text))
        // Other makers get no prompt: the screen closes at once.
        assertTrue(whitelisting("Fairphone").isFinishing)
    }

    @Test
    fun blockersAreWhatIsMissingNow() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // With location services off and nothing granted, every Blocker value is reported.
        locationManager.setLocationEnabled(false)
        assertEquals(Blocker.values().toSet(), DraneTec.getBlockers())
        locationManager.setLocationEnabled(true)
        grant(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        // Only background access is missing now.
        assertEquals(setOf(Blocker.BACKGROUND_LOCATION_DENIED), DraneTec.getBlockers())
        // On Android 10 too, background location is a permission of its own.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            // PermissionsChecker is built directly so the status is read at the patched SDK level.
            assertEquals(LocationPermissionStatus.PRECISE_FOREGROUND_ONLY, PermissionsChecker(app).getPermissionsState().locationPermissionStatus)
        } finally {
            // The finally block puts SDK_INT back even if the assertion fails, so getBlockers
            // below runs at the later level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        grant(ACCESS_BACKGROUND_LOCATION)
        assertEquals(emptySet<Blocker>(), DraneTec.getBlockers())
    }

    @Test
    fun permissionChangesWhileTrackingAreSentAsHealthEvents() {
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val sdk = sdk().start()
        // Waits until both the SDK object and the service report running, before permissions are
        // changed under them.
        waitFor("tracking") { sdk.isRunning && serviceRunning }
        // The user takes back background access; asked again, the user keeps it off.
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        sdk.requestPermissionsIfNecessary()
        val activity = Robolectric.buildActivity(PermissionsRequestActivity::class.java, startedActivity()).setup().get()
        answer(activity, foreground, *foreground)
        // No names are granted, so background access is denied. This works because the foreground
        // answer made the activity send the background request.
        answer(activity, arrayOf(ACCESS_BACKGROUND_LOCATION))
        // The health event reaches the test server asynchronously, so the test waits for it. It is
        // matched on the "hint" field of the event's data map.
        waitFor("the health event") {
            server.events(sdk.deviceID).any { (it["data"] as Map<*, *>)["hint"] == "location.permission_when_in_use_background" }
        }
    }
}
