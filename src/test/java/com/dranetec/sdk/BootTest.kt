/*
 * Checks what a boot broadcast does: without tracking no service is started, and after a start the
 * service runs again in the new process.
 */
package com.dranetec.sdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootTest : SdkHarness() {

    /** A reboot, then Android's BOOT_COMPLETED broadcast to the new process, before the app runs any code. */
    private fun boot() {
        reboot()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the main looper so the receiver handles the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootRestartsTrackingOnlyWhenItWasTracking() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val id = sdk().deviceID
        waitFor("the device") { server.device(id) != null }
        boot()
        // Not tracking at boot, so no service start is queued.
        assertNull(shadowOf(app).peekNextStartedService())

        sdk().start()
        waitFor("tracking") { sdk().isRunning && serviceRunning }
        boot()
        // Tracking before the reboot, so the boot starts the service again.
        waitFor("tracking after the boot") { serviceRunning }
        assertTrue(sdk().isRunning)
    }
}
