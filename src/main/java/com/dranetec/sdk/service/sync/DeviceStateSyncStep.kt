/*
 * Runs one device-settings sync for a given SyncTrigger and suspends until its outcome is known.
 * execute() first checks the trigger against the current sync configuration and returns IGNORED
 * with no network call when that trigger is switched off. Otherwise it builds a request whose
 * success handler applies any RemoteCommand in the response and records the sync time. The error
 * handler maps failures to NO_CONNECTION or FAILURE. The request is handed to the shared
 * TimedScheduler after a debounce delay rather than sent at once, and lastSyncTime in
 * SdkServiceState is written on success and read to compute that delay.
 */
package com.dranetec.sdk.service.sync

import com.android.volley.NoConnectionError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.dranetec.sdk.RemoteCommand
import com.dranetec.sdk.RemoteCommandSource
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.config.SyncConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.RequestConfig
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.timer.TimedScheduler
import com.dranetec.sdk.utils.Time
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.StateFlow

internal class DeviceStateSyncStep(private val networkManager: AuthorizedNetworkManager,
                          private val config: StateFlow<HTConfig>,
                          private val sdkServiceState: SdkServiceState,
                          private val trigger: SyncTrigger,
                          private val scheduler: TimedScheduler,
                          private val gson: Gson) {

    suspend fun execute(): DeviceStateSyncResult {
        return suspendCoroutine { cont ->
            HTLogger.d(TAG, "Executing sync")
            // config.value is read when execute() runs, so a config change between creation and
            // execution takes effect.
            if (trigger.isIgnored(config.value.syncConfig)) {
                HTLogger.d(TAG, "Ignoring trigger $trigger")
                cont.resume(DeviceStateSyncResult.IGNORED)
                return@suspendCoroutine
            }
            HtLog.d("sync device settings", Tags(javaClass).add(Tag.sync))
            val request = RequestConfig.createSyncDeviceRequest(
                    TAG,
                    config.value.deviceSettingsUrl,
                    { json: JsonObject ->
                        val remoteCommandInResponseBody = try {
                            // A response that throws JsonSyntaxException is logged and treated as
                            // carrying no command. The sync still resolves as SUCCESS.
                            gson.fromJson(json, RemoteCommand::class.java)
                        } catch (e: JsonSyntaxException) {
                            HTLogger.w(TAG, "response: malformed json", e)
                            null
                        }
                        remoteCommandInResponseBody?.let {
                            it.commandSource = RemoteCommandSource.SYNC
                            it.executeCommand()
                        }

                        // Written only on success, so ignored or failed syncs do not move the
                        // debounce window that getDelay() measures from.
                        sdkServiceState.lastSyncTime = Time.now().timestamp
                        HtLog.v("device synced (trigger: $trigger)",
                                Tags(javaClass).add(Tag.sync))
                        cont.resume(DeviceStateSyncResult.SUCCESS)
                    },
                    { error ->
                        HTLogger.e(TAG, "device sync step failed  for trigger $trigger")
                        error.networkResponse?.let { networkResponse ->
                            HTLogger.d(TAG, "Got network response code for sync request " +
                                    "${networkResponse.statusCode}")
                        }
                        // Only NoConnectionError is told apart. Every other Volley error, such as
                        // a timeout or a server error, becomes FAILURE.
                        cont.resume(if (error is NoConnectionError) {
                            DeviceStateSyncResult.NO_CONNECTION
                        } else {
                            DeviceStateSyncResult.FAILURE
                        })
                    },
                    sdkServiceState.availability.value
            )

            // Pending SYNC tasks are cancelled before this one is queued, so triggers that arrive
            // within the debounce window replace the waiting request instead of adding more.
            scheduler.cancelAll(TimedScheduler.TaskType.SYNC)
            // Example delay: last sync at 1000 ms, a debounce of 30 s and now at 20000 ms give
            // 1000 + 30000 − 20000 = 11000 ms. Once the interval has passed, the value is clamped
            // to 0 and the request runs without waiting.
            scheduler.schedule(Runnable { networkManager.execute(request) }, getDelay(), TimedScheduler.TaskType.SYNC)
        }
    }

    // Time left until the debounce interval since the last sync has passed
    private fun getDelay() = (sdkServiceState.lastSyncTime + (
            config.value?.syncConfig?.syncDebounceInterval?.let { TimeUnit.SECONDS.toMillis(it) }
                ?: 0
            ) - Time.now().timestamp).coerceAtLeast(0)

    /**
     * Periodic triggers depend only on their own flag, and APP_CALL is never ignored. GET_INSTANCE
     * and app start or stop also need autoSyncIsEnabled, so shouldSyncOnApplicationInit true with
     * autoSyncIsEnabled false ignores APP_STOP. Because this when is an expression, any new
     * SyncTrigger constant must get a branch here.
     */
    private fun SyncTrigger.isIgnored(syncConfig: SyncConfig) =
            when (this) {
                SyncTrigger.PERIODIC_WHILE_TRACKING -> !syncConfig.shouldSyncWhileTracking
                SyncTrigger.PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY ->
                    !syncConfig.shouldSyncWhileTrackingOnLowBattery
                SyncTrigger.APP_CALL -> false
                SyncTrigger.GET_INSTANCE -> !(syncConfig.shouldSyncOnGetInstanceCall &&
                        syncConfig.autoSyncIsEnabled)
                SyncTrigger.APP_START, SyncTrigger.APP_STOP -> !(syncConfig.shouldSyncOnApplicationInit &&
                        syncConfig.autoSyncIsEnabled)
            }

    companion object {
        private const val TAG = "DeviceStateSyncStep"
    }
}
