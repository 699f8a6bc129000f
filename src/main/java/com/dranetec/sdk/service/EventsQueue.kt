/*
 * Stores events through DBHelper and uploads them to the configured event API in batches of up to
 * 100. Each dispatch reads stored events not already in flight, marks their ids in sendingEventIds
 * and posts them through the network manager. On success the rows are deleted and released, and
 * another dispatch starts while rows remain, so the queue drains one batch per round trip. On
 * failure the ids are only released, leaving the events stored for a later pass.
 */
package com.dranetec.sdk.service

import android.content.Context
import android.util.Pair
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.models.ActivityData
import com.dranetec.sdk.models.CoreSdkLocationData
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.RequestConfig
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.Util
import com.dranetec.sdk.utils.toJson
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.flow.StateFlow


internal class EventsQueue(
    private val mContext: Context,
    private val mConfig: StateFlow<HTConfig>,
    private val mNetworkManager: AuthorizedNetworkManager,
    private val mAccountRepository: AccountRepository,
    private val mGson: Gson,
    internal val mDbHelper: DBHelper
) {

    // ids of events that are currently being sent, excluded from the next batch
    internal val sendingEventIds: MutableSet<Int> = CopyOnWriteArraySet()

    fun startService()  {
        Util.launchInBackground { dispatchEvents() }
    }

    fun stopService() {
        Util.launchInBackground { dispatchEvents() }
    }

    fun sendEvents(events: List<Event>) {
        Util.launchInBackground {
            mDbHelper.addAll(events)
            dispatchEvents()
        }
    }

    /**
     * Synchronized so two passes cannot read the same unsent rows before either marks them, since
     * the marking in sendToServer runs while this lock is held.
     */
    @Synchronized
    internal fun dispatchEvents() {
        // When offline nothing is read or marked, and no retry is scheduled here, so stored events
        // wait for the next call to dispatchEvents.
        if (StaticUtilsAdapter.sInstance.isOffline(mContext)) {
            HTLogger.w(TAG, "No internet connection, cancelling events submission")
        } else {
            // The pair holds the events and their database ids, and passing sendingEventIds makes
            // rows already in flight be skipped.
            val batch = mDbHelper.getObjects(BATCH_LIMIT, sendingEventIds)
            if (batch.first.isNotEmpty()) {
                sendToServer(batch)
            }
        }
    }

    private fun sendToServer(events: Pair<List<Event>, List<Int>>) {
        val eventApiUrl = mConfig.value.transmissionConfig.eventApiUrl
        HTLogger.i(TAG, "executing network step for sending L1 event to server at $eventApiUrl")
        // Ids are marked before the request is built, so a dispatch started from another callback
        // cannot pick up this batch again.
        sendingEventIds.addAll(events.second)
        val request = RequestConfig.createRequestConfig(
            TAG,
            eventApiUrl,
            mAccountRepository.deviceId,
            events.first,
            onSuccess(events.second),
            onError(events.second),
            mGson
        ) ?: run {
            // No request means no listener will release the ids, so they are released here.
            sendingEventIds.removeAll(events.second)
            return
        }
        mNetworkManager.execute(request)
        HtLog.v(
            mapOf("id" to "events_sent_to_l1", "events" to events.first).toJson(),
            Tags(javaClass).add(Tag.events).add(Tag.json)
        )
        // Health events whose value contains "outage" are logged at warning level and all others
        // at debug.
        events.first.forEach { event ->
            if (event.data is HealthData && event.data.value.contains("outage")) {
                HtLog.w(event.toShortString(), Tags(javaClass).add(Tag.events))
            } else {
                HtLog.d(event.toShortString(), Tags(javaClass).add(Tag.events))
            }
        }

    }

    private fun onError(ids: List<Int>): (VolleyError) -> Unit = { error: VolleyError ->
        HTLogger.w(TAG, "post events network request failed", error)
        Util.launchInBackground {
            // Released failed events stay in the database and are sent again only when a later
            // dispatch runs, unless the error body contains "trial ended", which clears every
            // stored event.
            sendingEventIds.removeAll(ids)
            if (StaticUtilsAdapter.sInstance.getErrorResponseBody(error).contains("trial ended")) {
                mDbHelper.deleteAll()
            }
        }
    }

    private fun onSuccess(ids: List<Int>): (JsonObject) -> Unit = { _: JsonObject ->
        HTLogger.i(TAG, "post events network request succeeded ")
        Util.launchInBackground {
            // Rows are deleted before their ids are released; in the other order a concurrent
            // dispatch could read rows still present and send them twice.
            mDbHelper.deleteObjects(ids)
            sendingEventIds.removeAll(ids)
            // With 250 stored events, successive successes send 100, then 100, then 50, and the
            // chain stops when the count reaches zero.
            if (mDbHelper.numOfEvents() > 0) {
                HTLogger.i(TAG, "more events in db so starting transmission pipeline again")
                dispatchEvents()
            } else {
                HTLogger.i(TAG, "no events in db so stopping transmission pipeline")
            }
        }
    }

    companion object {
        private const val BATCH_LIMIT = 100
        private const val TAG = "EventsQueue"
    }

}

/**
 * Picks the data cast from the type string, and any type other than the three listed yields a
 * fixed placeholder.
 */
internal fun Event.toShortString(): String = when (type) {
    "health" -> (data as HealthData).let { "$recordedAt health: ${it.value} (${it.hint}, ${it.description})" }
    "activity" -> (data as ActivityData).let { "$recordedAt activity: ${it.activityType}" }
    "location" -> (data as CoreSdkLocationData).let { "$recordedAt location: (${it.geoJsonLocation.coordinates[0]}, ${it.geoJsonLocation.coordinates[1]} / accuracy: ${it.geoJsonLocation.coordinates[2]}, mocked: ${it.isFromMockProvider}" }
    else -> "unknown event type"
}
