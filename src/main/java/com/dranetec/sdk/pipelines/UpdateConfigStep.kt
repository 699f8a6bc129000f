/*
 * Fetches device settings from a config URL and applies them to the running SDK. runStep suspends
 * until the network request calls back. On success it passes the response to the core, stores the
 * config built by the repository in the service state, registers the device and resumes with true.
 * On failure it resumes with false and, while the shared attempt count is below the configured
 * maximum, schedules another run after ten seconds.
 */
package com.dranetec.sdk.pipelines

import com.dranetec.coresdk.android.model.UpdateConfigAction
import com.dranetec.sdk.CoreSDKProvider
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.core.SDKCore
import com.dranetec.sdk.core.toSdkJson
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.networking.NetworkManager
import com.dranetec.sdk.networking.RequestConfig
import com.dranetec.sdk.repositories.ConfigRepository
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.timer.TimedScheduler
import com.dranetec.sdk.utils.Time
import com.dranetec.sdk.utils.Util
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class UpdateConfigStep(
    private val networkManager: NetworkManager,
    private val config: StateFlow<HTConfig>,
    private val configUrl: String,
    private val sdkServiceState: SdkServiceState,
    private val scheduler: TimedScheduler,
    private val configRepository: ConfigRepository,
    private val batteryDataProvider: BatteryDataProvider,
    private val sdkCore: SDKCore,
    private val coreSDKProvider: CoreSDKProvider
) {

    /**
     * Counts requests sent across every run, retries included; this class only increments it.
     */
    private var attempts= 0

    suspend fun runStep() : Boolean {
        return suspendCoroutine { continuation ->
            HtLog.d("sync device settings", Tags(javaClass).add(Tag.sync))
            HtLog.v("Getting config from url $configUrl", Tags(javaClass).add(Tag.sync))

            val syncRequest = RequestConfig.createSyncDeviceRequest(
                TAG,
                configUrl,
                { sdkConfigResponse ->
                    HtLog.v(
                        mapOf(
                            "id" to "got_device_config",
                            "url" to configUrl,
                            "sdkConfig" to sdkConfigResponse.toString()
                        ),
                        Tags(javaClass).add(Tag.sync).add(Tag.json)
                    )
                    // The core gets the raw response, together with the current battery state and
                    // time, before the repository builds the stored config.
                    sdkCore.handleAction(
                            UpdateConfigAction(
                                batteryDataProvider.currentBatteryState,
                                Time.now().timestamp,
                                sdkConfigResponse.toSdkJson()
                            )
                    )
                    // The currently active config is passed alongside the response, so the new
                    // value comes from both of them.
                    val newConfig = configRepository.addConfig(
                        configUrl,
                        sdkConfigResponse,
                        sdkServiceState.config.value
                    )
                    sdkServiceState.currentConfigId = configUrl
                    sdkServiceState.config.value = newConfig
                    coreSDKProvider.registerDevice(10)

                    continuation.resume(true)

                },
                { error ->
                    HTLogger.w(TAG, "Cannot get config from url $configUrl")
                    val response = error.networkResponse
                    HTLogger.d(TAG, "Got network response code ${response?.statusCode}")
                    // The caller sees false at once; a scheduled retry runs as a separate runStep
                    // whose result never reaches this caller.
                    continuation.resume(false)
                    if (shouldRetry) scheduleRetry()
                },
                sdkServiceState.availability.value
            )
            // Incremented before the request runs, so the first failure sees 1. With a maximum of
            // 3, failures at counts 1 and 2 schedule retries and the failure at count 3 stops.
            attempts++
            networkManager.execute(syncRequest)
        }
    }

    // Re-runs the step; a failing run schedules the next retry itself.
    private val retryTask = Runnable {
        // Each retry starts a new coroutine and discards its Boolean result.
        Util.launchInForeground {
            runStep()
        }
    }

    private fun scheduleRetry() {
        scheduler.schedule(
            retryTask,
            TimeUnit.SECONDS.toMillis(RETRY_INTERVAL_SEC),
            TimedScheduler.TaskType.NETWORK_RETRY)
    }

    /**
     * Reads the config flow on every check, so a changed maximum affects the next retry decision.
     */
    private val shouldRetry get() =
        (attempts < config.value.maxFetchConfigRetryAttempts)

    companion object {
        private const val TAG = "UpdateConfigStep"
        private const val RETRY_INTERVAL_SEC = 10L
    }
}
