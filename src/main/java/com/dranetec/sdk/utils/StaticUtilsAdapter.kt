/*
 * Groups device and network queries in an open class whose shared instance sits in the mutable
 * sInstance field. Callers that go through that field can therefore be given a subclass that
 * overrides the open getUuid and getCurrentTime methods. The system queries read an Android
 * service or the sticky battery broadcast on demand and fall back to a fixed answer when that
 * source is missing. Charging and battery state come back as the integer constants in the
 * companion, which the two IntDef annotations group for lint.
 */
package com.dranetec.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.annotation.IntDef
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.dranetec.sdk.logger.HTLogger
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Suppress("UNUSED")
open class StaticUtilsAdapter {

    /**
     * Returns "" for a null error, a missing response body or an unsupported or malformed charset.
     * The charset comes from the response headers via Volley's parser.
     */
    fun getErrorResponseBody(error: VolleyError?): String {
        if (error == null) {
            return ""
        }
        val networkResponse: NetworkResponse? = error.networkResponse
        if (networkResponse?.data == null) {
            return ""
        }
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException,
            // which are both subclasses of IllegalArgumentException. That is why only that type is
            // caught.
            return String(
                networkResponse.data,
                Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers))
            )
        } catch (e: IllegalArgumentException) {
            HTLogger.w(TAG, "Can't parse response encoding " + e.message)
            return ""
        }
    }

    fun getNetworkOperatorName(context: Context): String {
        val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)
        // A missing telephony service or a null operator name yields an empty string. Locale.ROOT
        // keeps the upper-casing independent of the device language.
        return (telephonyManager?.networkOperatorName ?: "").uppercase(Locale.ROOT)
    }

    /**
     * Offline means there is no active network, or the active one is not connected. A missing
     * ConnectivityManager also counts as offline.
     */
    fun isOffline(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return true
        val activeNetworkInfo = connMgr.activeNetworkInfo
        val isInternetConnected =
            activeNetworkInfo != null && activeNetworkInfo.isConnected
        HTLogger.v(TAG, "isInternetConnected: ${if (isInternetConnected) "true" else "false"}")
        return !isInternetConnected
    }

    /**
     * Open so a subclass can return chosen UUIDs. generateUuid below is not open and always
     * returns a fresh random UUID as a string.
     */
    open fun getUuid(): UUID {
        return UUID.randomUUID()
    }

    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returns true if either the GPS or the network provider is on. A missing LocationManager
     * gives false.
     */
    fun isLocationProvidersEnabled(context: Context): Boolean {
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    fun createIntentFilter(intentAction: String?): IntentFilter {
        return IntentFilter(intentAction)
    }

    /**
     * Open like getUuid. Returns the current time as Time's UTC ISO 8601 string with milliseconds.
     */
    open fun getCurrentTime(): String {
        return Time.now().iso8601
    }

    /**
     * Check if Battery Saver is enabled
     */
    fun isBatterySaverEnabled(c: Context): Boolean {
        val powerManager = c.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return false
        return powerManager.isPowerSaveMode
    }

    /**
     * From Android M, BatteryManager.isCharging answers directly, and a missing service gives
     * UNKNOWN. Earlier versions read EXTRA_PLUGGED from the sticky battery broadcast, where 0
     * means running on battery and any plug type counts as CHARGING.
     */
    fun isCharging(c: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val bm = c.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
            return bm?.isCharging?.let { if (it.not()) DISCHARGING else CHARGING } ?: UNKNOWN

        } else {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
            // broadcast, so there is nothing to unregister. A null result means no such broadcast
            // exists.
            val intent = c.registerReceiver(null, ifilter) ?: return UNKNOWN
            val iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            return if (iPlugged == 0) DISCHARGING else CHARGING
        }
    }

    /**
     * From Android P, the broadcast's EXTRA_BATTERY_LOW flag decides. Earlier, level divided by
     * scale at or below LOW_BATTERY_VALUE counts as low: level 12 of scale 100 gives 0.12, which
     * is LOW, while 16 gives 0.16, which is NORMAL.
     */
    fun getBatteryStatus(c: Context): Int {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val intent = c.registerReceiver(null, ifilter) ?: return UNKNOWN
        val batIsLow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)
        } else {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat()
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            ((level / scale) <= LOW_BATTERY_VALUE)
        }
        return if (batIsLow) LOW else NORMAL
    }

    fun isNotEmulator(): Boolean {
        return !isEmulator()
    }

    /**
     * Compares Build fields against emulator markers in the order listed and stops at the first
     * match. One match is enough to count as an emulator.
     */
    fun isEmulator(): Boolean {
        var result = false

        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            result = true
        } else if (Build.FINGERPRINT.startsWith("generic")) {
            result = true
        } else if (Build.FINGERPRINT.startsWith("unknown")) {
            result = true
        } else if (Build.HARDWARE.contains("goldfish")) {
            result = true
        } else if (Build.HARDWARE.contains("ranchu")) {
            result = true
        } else if (Build.MODEL.contains("google_sdk")) {
            result = true
        } else if (Build.MODEL.contains("Emulator")) {
            result = true
        } else if (Build.MODEL.contains("Android SDK built for x86")) {
            result = true
        } else if (Build.MANUFACTURER.contains("Genymotion")) {
            result = true
        } else if (Build.PRODUCT.contains("sdk_google")) {
            result = true
        } else if (Build.PRODUCT.contains("google_sdk")) {
            result = true
        } else if (Build.PRODUCT.contains("sdk")) {
            result = true
        } else if (Build.PRODUCT.contains("sdk_x86")) {
            result = true
        } else if (Build.PRODUCT.contains("vbox86p")) {
            result = true
        } else if (Build.PRODUCT.contains("emulator")) {
            result = true
        } else if (Build.PRODUCT.contains("simulator")) {
            result = true
        }
        return result
    }

    companion object {
        private const val TAG = "StaticUtilsAdapter"
        const val CHARGING = 1
        const val DISCHARGING = 2
        const val UNKNOWN = 0

        //Battery values
        const val LOW = 1
        const val NORMAL = 2

        /**
         * A fraction of full charge, compared with level divided by scale in getBatteryStatus
         * before Android P.
         */
        const val LOW_BATTERY_VALUE = 0.15

        /**
         * Assigning a subclass instance here changes the results for every caller that reads this
         * field.
         */
        @JvmField
        var sInstance: StaticUtilsAdapter = StaticUtilsAdapter()
    }

    /**
     * SOURCE retention means these annotations only guide lint checks on int values and are not
     * kept at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(LOW, NORMAL)
    annotation class LowBatteryValues

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(UNKNOWN, CHARGING, DISCHARGING)
    annotation class ChargingStateValues
}
