/*
 * Turns a geotag request into an immediate result for the caller and a stored event, then uploads
 * stored events to the geotag endpoint. createGeotag reads the latest location from the service
 * state and builds either a located Geotag or an outage Geotag. It hands that to sendEvent, which
 * saves it to the database; then, under a mutex, it fetches the stored rows and their ids, posts
 * the rows, and deletes those ids only on success. A missing connection while offline registers a
 * one-shot listener: a broadcast receiver before Android N, a default network callback from N on.
 * That listener reruns the send once a network appears.
 */
package com.dranetec.sdk.models

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.android.volley.NoConnectionError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranetec.sdk.GeotagResult
import com.dranetec.sdk.OutageReason
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.createError
import com.dranetec.sdk.createSuccess
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.RequestConfig
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.Failure
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.Success
import com.dranetec.sdk.utils.Util
import com.dranetec.sdk.utils.toSealedResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GeotagProcessor
internal constructor(
    internal val context: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: StateFlow<HTConfig>,
    private val accountRepository: AccountRepository,
    private val gson: Gson,
    internal val dbHelper: DBHelper,
    private val sdkServiceState: SdkServiceState
) {
    // Held across fetch, post and delete, and through the whole network round trip, because
    // dispatchToNetwork suspends until the request calls back.
    private val sendLock = Mutex()

    init {
        // Building the processor flushes whatever is already in the database, with no new event
        // added.
        sendAllStoredEvents()
    }

    // NO_CONNECTION is kept apart from FAILURE because only it can lead to a retry being
    // scheduled.
    enum class NetworkResult {
        SUCCESS,
        FAILURE,
        NO_CONNECTION
    }

    // Returns as soon as the event is built; saving and uploading run in a launched coroutine, so
    // the result never waits on the network.
    fun createGeotag(eventData: Map<String, Any>, expected: GeoJSONLocation?): GeotagResult {
        val (geotagResult, geotag) = sdkServiceState.latestLocation.toSealedResult().run {
            when (this) {
                is Success -> createSuccess(value, expected)
                    .let {
                        // Only a SuccessWithDeviation carries a distance; any other success stores
                        // a null deviation.
                        val deviationDistance = (it as? GeotagResult.SuccessWithDeviation)?.deviationDistance
                        // The event gets the device fix as a GeoJSONLocation and its accuracy as
                        // an Int through toInt().
                        it to createGeotagEvent(
                            eventData, GeoJSONLocation(value), expected, deviationDistance, value.accuracy.toInt()
                        )
                    }

                is Failure -> {
                    // The outage reason is translated into an error reason, and that reason's enum
                    // name is the string stored on the outage event.
                    val error = createError(failure.toErrorReason())
                    error to createGeotagOutageEvent(
                        eventData, expected, error.reason.name
                    )
                }
            }
        }
        sendEvent(geotag)
        return geotagResult
    }

    private fun createGeotagEvent(
        eventData: Map<String, Any>, deviceLocation: GeoJSONLocation, expected: GeoJSONLocation?, deviation: Int?,
        deviceLocationAccuracy: Int?
    ): Geotag {
        // A located event fills device location, deviation and accuracy and leaves the outage
        // reason null.
        return Geotag(
            eventData,
            null,
            expected,
            deviceLocation,
            deviation,
            null,
            deviceLocationAccuracy
        )
    }

    private fun createGeotagOutageEvent(
        eventData: Map<String, Any>, expected: GeoJSONLocation?, outageReason: String
    ): Geotag {
        // An outage event is the reverse: no device location, deviation or accuracy, only the
        // reason name.
        return Geotag(
            eventData,
            null,
            expected,
            null,
            null,
            outageReason,
            null
        )
    }

    // Covers every OutageReason the code names; RESTART_REQUIRED and NO_GPS_SIGNAL both surface as
    // NO_GPS_SIGNAL.
    private fun OutageReason.toErrorReason() = when (this) {
        OutageReason.MISSING_LOCATION_PERMISSION -> GeotagResult.Error.Reason.MISSING_LOCATION_PERMISSION
        OutageReason.MISSING_ACTIVITY_PERMISSION -> GeotagResult.Error.Reason.MISSING_ACTIVITY_PERMISSION
        OutageReason.LOCATION_SERVICE_DISABLED -> GeotagResult.Error.Reason.LOCATION_SERVICE_DISABLED
        OutageReason.NOT_TRACKING -> GeotagResult.Error.Reason.NOT_TRACKING
        OutageReason.START_HAS_NOT_FINISHED -> GeotagResult.Error.Reason.START_HAS_NOT_FINISHED
        OutageReason.NO_GPS_SIGNAL -> GeotagResult.Error.Reason.NO_GPS_SIGNAL
        OutageReason.RESTART_REQUIRED -> GeotagResult.Error.Reason.NO_GPS_SIGNAL
    }

    // The save happens before waiting on the lock, so a new event is stored even while another
    // send is in flight. A null event only flushes.
    private fun sendEvent(event: Geotag?) {
        Util.launchInForeground {
            event?.let { saveToDatabase(it) }
            // One send at a time, so two sends never fetch and post the same rows.
            sendLock.withLock {
                // first holds the events to post and second their row ids; deleting exactly these
                // ids keeps rows saved after this fetch for the next send.
                val stored = fetchFromDatabase(dbHelper)
                when (dispatchToNetwork(stored.first)) {
                    // An empty database also counts as SUCCESS, and deleteGeotags then returns at
                    // once for the empty id list.
                    NetworkResult.SUCCESS -> deleteGeotags(stored.second)
                    // Only a missing connection while the device is offline schedules a retry:
                    // online, Android reports the current network at once, which would resend
                    // without end. Other failures wait for the next send.
                    NetworkResult.NO_CONNECTION ->
                        if (StaticUtilsAdapter.sInstance.isOffline(context)) scheduleRetryOnNetworkAvailability(context)
                    // The rows stay stored and go out with the next call to sendEvent.
                    NetworkResult.FAILURE -> Unit
                }
            }
        }
    }

    // Suspends until the background insert is done, so the fetch that follows in sendEvent already
    // sees the new row.
    internal suspend fun saveToDatabase(event: Geotag) = suspendCoroutine<Unit> { continuation ->
        Util.launchInBackground {
            dbHelper.add(event)
            continuation.resume(Unit)
        }
    }

    // Runs the read on a background thread and suspends until it returns the events paired with
    // their ids.
    internal suspend fun fetchFromDatabase(dbHelper: DBHelper) : android.util.Pair<List<Geotag>, List<Int>> = suspendCoroutine { continuation ->
        Util.launchInBackground {
            continuation.resume(dbHelper.getGeotags())
        }
    }

    // Every path resumes the continuation once: empty list, null request, or one of the two
    // request callbacks.
    internal suspend fun dispatchToNetwork(events: List<Geotag>) : NetworkResult = suspendCoroutine { continuation ->
        if (events.isEmpty()) {
            HTLogger.d(TAG, "No geotags to send")
            continuation.resume(NetworkResult.SUCCESS)
        } else {
            // The URL and device id are read at send time, so a config change applies to the next
            // upload.
            val request = RequestConfig.createPostCustomEventsRequest(
                TAG,
                config.value.transmissionConfig.geotagApiUrl,
                accountRepository.deviceId,
                events,
                gson,
                { response: JsonObject ->
                    HTLogger.d(TAG, "Got geotags response $response")
                    continuation.resume(NetworkResult.SUCCESS)
                },
                { error ->
                    HTLogger.w(TAG, "Failed to send geotags", error)
                    // Only NoConnectionError maps to NO_CONNECTION; server and other errors become
                    // FAILURE and schedule nothing.
                    if (error is NoConnectionError) continuation.resume(NetworkResult.NO_CONNECTION)
                    else continuation.resume(NetworkResult.FAILURE)
                })

            // A request that could not be built counts as a failure, so nothing is deleted.
            if (request == null) {
                continuation.resume(NetworkResult.FAILURE)
            } else {
                // The log records the batch when it is queued, not when the server accepts it.
                networkManager.execute(request)
                HtLog.v(
                    mapOf(
                        "id" to "geotag_events_sent",
                        "geotags" to events,
                    ),
                    Tags(javaClass).add(Tag.json).add(Tag.geotag)
                )
            }
        }
    }

    // An empty id list resumes directly, without a trip to a background thread.
    internal suspend fun deleteGeotags(ids: List<Int>) = suspendCoroutine<Unit> { continuation ->
        if (ids.isEmpty()) continuation.resume(Unit)
        else Util.launchInBackground {
            HTLogger.d(TAG, "Delete geotags $ids")
            dbHelper.deleteGeotags(ids)
            continuation.resume(Unit)
        }
    }

    // Passing null means nothing new is saved; only the stored rows are sent.
    private fun sendAllStoredEvents() {
        sendEvent(null)
    }


    internal fun scheduleRetryOnNetworkAvailability(context: Context) {
        // Before Android N, a connectivity broadcast receiver is registered on the processor's own
        // context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            val networkStatusReceiver = NetworkStatusReceiver()
            this.context.registerReceiver(networkStatusReceiver, intentFilter)
        } else if (networkAvailabilityCallback == null) {
            // A callback already waiting for a network serves this retry too; registering it
            // twice throws.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The default network callback reports onAvailable once a default network is present.
            connectivityManager.registerDefaultNetworkCallback(getNetworkCallback(connectivityManager))
        }
    }

    // Volatile because onAvailable runs on a ConnectivityManager thread while scheduling runs from
    // the send coroutine; null means no callback is waiting.
    @RequiresApi(Build.VERSION_CODES.N)
    @Volatile
    private var networkAvailabilityCallback: ConnectivityManager.NetworkCallback? = null

    @RequiresApi(Build.VERSION_CODES.N)
    private fun getNetworkCallback(connectivityManager: ConnectivityManager): ConnectivityManager.NetworkCallback {
        // One callback instance is created and the same one is returned until it has heard a
        // network.
        if (networkAvailabilityCallback == null) {
            networkAvailabilityCallback =
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        HTLogger.d(
                            TAG,
                            "Network availability notification received"
                        )
                        // Cleared first, so a resend that fails again waits with a new callback.
                        networkAvailabilityCallback = null
                        // The resend runs in its own launched coroutine and takes the lock like
                        // any other send.
                        sendAllStoredEvents()
                        // Unregisters itself after its first notice, so each registration triggers
                        // at most one resend.
                        connectivityManager.unregisterNetworkCallback(this)
                    }
                }
        }
        return networkAvailabilityCallback!!
    }

    // Inner class so it can call sendAllStoredEvents on this processor.
    private inner class NetworkStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity broadcasts also fire when a network is lost; those are ignored and the
            // receiver stays registered.
            if (StaticUtilsAdapter.sInstance.isOffline(context)) {
                return
            }
            val action = intent.action
            if (action != null && action == ConnectivityManager.CONNECTIVITY_ACTION) {
                HTLogger.d(
                    TAG,
                    "Received connectivity change broadcast"
                )
                sendAllStoredEvents()
                // One-shot: the receiver removes itself after the first online broadcast has
                // started a resend.
                context.unregisterReceiver(this)
            }
        }
    }

    companion object {
        private const val TAG = "GeotagProcessor"

        private const val CUSTOM_EVENTS_BATCH_SIZE = 100
    }
}
