/*
 * CoreSDKProvider keeps one process-wide instance tied to a single account and turns public SDK
 * calls into SDKCore actions, sync runs, service starts and pipelines. getInstance builds the
 * instance for a valid key. When the key changes, it stops tracking if the service is running,
 * drops the old account's state and switches accounts through Injector. It then may override the
 * base URL and restarts the service if state says locations are being collected. Tracking and
 * availability changes all go through handleIntentChange, and an init collector runs a sync on
 * every status emission. Much of the work is launched asynchronously by Util, so callers get
 * results later or not at all.
 */
package com.dranetec.sdk

import android.content.Context
import android.location.Location
import android.os.Bundle

import com.dranetec.coresdk.android.model.AllowMockLocationChangedAction
import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.IntentAction
import com.dranetec.coresdk.android.model.IntentChange
import com.dranetec.coresdk.android.model.IntentChangedAction
import com.dranetec.coresdk.android.model.SdkAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SdkTrackingIntentChange
import com.dranetec.coresdk.android.model.TrackingRegistration
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.core.SDKCore
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.models.CollectingLocations
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.models.GeotagProcessor
import com.dranetec.sdk.models.extensions.getValueOrDefault
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.permissions.LocationPermissionStatus
import com.dranetec.sdk.permissions.PermissionsChecker
import com.dranetec.sdk.permissions.PermissionsRequestStep
import com.dranetec.sdk.permissions.WhitelistingStep
import com.dranetec.sdk.pipelines.RegistrationPipeline
import com.dranetec.sdk.pipelines.UpdateConfigStep
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.sensor.LocationSensor
import com.dranetec.sdk.service.sync.SyncService
import com.dranetec.sdk.service.sync.SyncTrigger
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.Time
import com.dranetec.sdk.utils.Util

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect

/**
 * Instances come from Injector's account graph inside getInstance, so each one shares its
 * SdkServiceState, config flow and repositories with the rest of that account's objects.
 */
internal class CoreSDKProvider(
    private val sdkServiceState: SdkServiceState,
    private val context: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: StateFlow<HTConfig>,
    private val trackingStateObserver: TrackingStateObserver,
    private val availabilityStateObserver: AvailabilityStateObserver,
    private val geotagProcessor: GeotagProcessor,
    private val accountRepository: AccountRepository,
    private val syncService: SyncService,
    private val locationSensorProvider: LocationSensor,
    private val batteryDataProvider: BatteryDataProvider,
    private val sdkCore: SDKCore,
    private val permissionsChecker: PermissionsChecker
) {

    /**
     * The collector runs for as long as its launched job lives, and every emitted
     * availability-and-tracking status triggers an APP_CALL sync, so intent changes made through
     * handleIntentChange reach SyncService without an explicit syncDevice call.
     */
    init {
        Util.launchInBackground {
            sdkServiceState.availabilityAndTrackingStatus
                .collect {
                    syncService.executeSync(SyncTrigger.APP_CALL)
                }
        }
    }

    companion object {
        private const val TAG = "CoreSDKProvider"
        /**
         * Volatile lets the unlocked null check in getInstance see an instance written by another
         * thread inside the synchronized block.
         */
        @Volatile
        private var sInstance: CoreSDKProvider? = null
        private val sInstanceGuard = Any()
        /**
         * These strings are the only values syncDevice maps specially; any other string falls back
         * to APP_CALL.
         */
        const val TRIGGER_USER_CALL = "user_call"
        const val TRIGGER_APP_INIT = "app_init"
        const val TRIGGER_GET_INSTANCE = "get_instance"

        @JvmStatic
        fun getInstance(publishableKey: String, baseApiUrl: String?): CoreSDKProvider {
            //checking that singleton has ben initialized
            HtLog.d("initializing for key $publishableKey", Tags(CoreSDKProvider::class.java))
            // The key is checked once without the lock and again inside it, so two threads racing
            // on first use create only one account.
            if (sInstance == null) {
                synchronized(sInstanceGuard) {
                    if (sInstance == null) {
                        val account = Injector.getAccountRepository().createAccount(publishableKey)
                        // An invalid key throws and leaves sInstance null, so a later call with a
                        // good key can still initialize.
                        if (account.isAccountValid()) {
                            sInstance = Injector.getAccount(account).coreSDKProvider
                        } else {
                            throw IllegalArgumentException(
                                "Can't initialize with invalid publishable key",
                            )
                        }
                    }
                }
            } else if (publishableKey != sInstance!!.accountRepository.publishableKey) {
                // A different key replaces the current account, and the whole switch runs under
                // the same lock as first creation.
                synchronized(sInstanceGuard) {
                    // Another caller may have switched to this key while this one waited.
                    if (publishableKey == sInstance!!.accountRepository.publishableKey) return@synchronized
                    // The old account is captured before switching, because after switchAccount it
                    // can no longer be reached through sInstance to drop its state.
                    val excludedAccount =
                        Injector.getAccount(sInstance!!.accountRepository)
                    val account = Injector.getAccountRepository().createAccount(publishableKey)
                    // The new key is validated before anything is stopped or dropped, so an
                    // invalid key leaves the current account and its tracking untouched.
                    if (!account.isAccountValid()) {
                        throw IllegalArgumentException("Can't initialize with invalid publishable key")
                    }
                    // Tracking is stopped while the old account is still current, so the stop
                    // intent is recorded against that account before its state is dropped.
                    if (sInstance!!.isDraneTecServiceRunning()) {
                        sInstance!!.stopTracking()
                    }
                    excludedAccount.dropState()
                    sInstance = Injector.switchAccount(account).coreSDKProvider
                }
            }

            // An empty base URL keeps the built-in one for every endpoint.
            if (!baseApiUrl.isNullOrEmpty()) sInstance!!.sdkServiceState.config.value.let {
                // Only the base URL is replaced; json, location and sync config are copied from
                // the current value. A null or empty baseApiUrl leaves the config as it was.
                sInstance!!.sdkServiceState.config.value = HTConfig(it.json, it.locationConfig, it.syncConfig, baseApiUrl)
            }
            // This runs on every getInstance call, including repeat calls with the same key, so a
            // stopped service is brought back whenever the app asks for the instance.
            sInstance!!.restartIfRequired()
            return sInstance!!
        }
    }

    fun restartIfRequired() {
        Util.launchInForeground {
            HtLog.v("restart if required", Tags(this::class.java))
            // The restart happens only when the shared state says locations are being collected
            // but the service is not running. Any other combination is left alone.
            if (sdkServiceState.collectingLocations.value == CollectingLocations.COLLECTING_LOCATIONS) {
                if (!DraneTecSDKService.isRunning(context)) {
                    HtLog.v("restart", Tags(this::class.java))
                    startDranetecService(DraneTecSDKService.ACTION_RESTART, Bundle(0))
                }
            }
        }
    }

    fun getTrackingStateObserver() = trackingStateObserver

    fun getAvailabilityStateObserver() = availabilityStateObserver

    val isRunning: StateFlow<CollectingLocations> = sdkServiceState.collectingLocations

    /**
     * The result is chosen in steps: known outage failures in the cached location return at once;
     * without precise background and foreground permission the cached result is returned as is;
     * otherwise the sensor is asked for a fresh fix.
     */
    fun getCurrentLocation(callback: AsyncResultReceiver<Location, OutageReason>) {
        val latestLocation = sdkServiceState.latestLocation
        // Example: a cached NOT_TRACKING failure returns immediately, while a cached NO_GPS_SIGNAL
        // failure falls through and may be replaced by a new sensor reading.
        if (latestLocation.isFailure && listOf(
                OutageReason.LOCATION_SERVICE_DISABLED,
                OutageReason.MISSING_ACTIVITY_PERMISSION,
                OutageReason.MISSING_LOCATION_PERMISSION,
                OutageReason.NOT_TRACKING,
            ).contains(latestLocation.error)
        ) {
            callback.onResult(latestLocation)
        } else {
            Util.launchInForeground {
                if (permissionsChecker.getPermissionsState().locationPermissionStatus != LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND) {
                    callback.onResult(latestLocation)
                } else {
                    val lastLocation: Result<Location, OutageReason> = try {
                        Result.success(locationSensorProvider.get())
                    } catch (e: Exception) {
                        HTLogger.w(TAG, "Got exception while fetching current location")
                        // A SecurityException means permission was lost after the check, so it is
                        // reported as a permission outage; any other exception is reported as
                        // NO_GPS_SIGNAL.
                        if (e is SecurityException) {
                            Result.failure(OutageReason.MISSING_LOCATION_PERMISSION)
                        } else {
                            Result.failure(OutageReason.NO_GPS_SIGNAL)
                        }
                    }
                    callback.onResult(lastLocation)
                }
            }
        }
    }

    fun getLatestLocation() = sdkServiceState.latestLocation

    fun getAccountRepository() = accountRepository

    fun isDraneTecServiceRunning() = DraneTecSDKService.isRunning(context)

    /**
     * The registration carries false and the current timestamp, and handleIntentChange passes it
     * to SDKCore with the current tracking and availability.
     */
    fun stopTracking() {
        handleIntentChange(
            SdkTrackingIntentChange(
                TrackingRegistration(
                    false,
                    Time.now().timestamp,
                ),
            ),
        )
    }

    /**
     * Mirrors stopTracking with true, so the latest call by timestamp decides the tracking intent.
     */
    fun startTracking() {
        handleIntentChange(
            SdkTrackingIntentChange(
                TrackingRegistration(
                    true,
                    Time.now().timestamp,
                ),
            ),
        )
    }

    fun startDranetecService(intentAction: String, extras: Bundle) {
        HTLogger.v(
            TAG, "starting dranetec service " +
                "with intent $intentAction, with extras $extras",
        )
        // The builder block sets the intent's action and copies every extra from the given bundle.
        DraneTecSDKService.start(context) {
            action = intentAction
            putExtras(extras)
        }
    }


    fun applyNotificationConfig(notificationConfig: ServiceNotificationConfig) {
        // Shared notification state is written first, so a running service that handles the update
        // action reads the new icons and text. If the service is not running, only the state
        // changes.
        sdkServiceState.notificationState.apply {
            smallIcon = notificationConfig.smallIconResId
            largeIcon = notificationConfig.bigIconResId
            title = notificationConfig.title
            body = notificationConfig.body
        }
        if (isDraneTecServiceRunning()) {
            HTLogger.d(TAG, "Updating notification icon and message")
            startDranetecService(DraneTecSDKService.ACTION_UPDATE_NOTIFICATION, Bundle())
        }
    }

    fun syncDevice(trigger: String) {
        // Example: "app_init" gives APP_START, while "foo" or any unknown trigger gives APP_CALL.
        val syncTriggerObj = when (trigger) {
            TRIGGER_USER_CALL -> SyncTrigger.APP_CALL
            TRIGGER_APP_INIT -> SyncTrigger.APP_START
            TRIGGER_GET_INSTANCE -> SyncTrigger.GET_INSTANCE
            else -> SyncTrigger.APP_CALL
        }
        syncService.executeSync(syncTriggerObj)
    }

    fun geotag(geotagMeta: Map<String, Any>, expected: GeoJSONLocation?): GeotagResult {
        HTLogger.d(
            TAG, "processing geotag with data " +
                "$geotagMeta and expected $expected",
        )
        return geotagProcessor.createGeotag(geotagMeta, expected)
    }

    fun setMetadataForDevice(meta: String?) {
        // Each change re-runs registration with the standard retry delay, so the new metadata is
        // sent through RegistrationPipeline.
        accountRepository.deviceMetaData = meta
        registerDevice(HTConfig.RETRY_DELAY)
    }

    fun setNameForDevice(name: String?) {
        accountRepository.deviceName = name
        registerDevice(HTConfig.RETRY_DELAY)
    }

    fun enableMockLocations() {
        // The shared flag is cleared before SDKCore is told, so state readers and the core agree
        // that mock locations are allowed.
        sdkServiceState.isFakeLocationProhibited.value = false
        sdkCore.handleAction(
            AllowMockLocationChangedAction(
                batteryStatus = batteryDataProvider.currentBatteryState,
                date = Time.now().timestamp,
                allowMockLocation = true,
            ),
        )
    }

    fun setBackgroundLocationPermissionRequired(isRequired: Boolean) {
        sdkServiceState.setBackgroundLocationPermissionRequired(
            isRequired,
        )
    }

    fun handleIntentChange(intentChange: IntentChange) {
        // Current tracking and availability are read from shared state with defaults, so SDKCore
        // always gets a full before-and-after picture, even before any value is known.
        sdkCore.handleAction(
            IntentChangedAction(
                batteryStatus = batteryDataProvider.currentBatteryState,
                date = Time.now().timestamp,
                intentAction = IntentAction(
                    currentTracking = sdkServiceState.isTracking().getValueOrDefault(),
                    currentAvailability = sdkServiceState.availability.getValueOrDefault(),
                    intentChange = intentChange,
                ),
            ),
        )
    }

    fun requestPermissions() {
        // The permission request runs before the whitelisting step inside one launched block, so
        // whitelisting starts only after the permission check returns.
        Util.launchInForeground {
            PermissionsRequestStep(
                context = context,
                asyncRequest = true,
                isBackgroundLocationPermissionRequired = sdkServiceState.isBackgroundLocationPermissionRequired(),
                sdkServiceState = sdkServiceState,
            ).performPermissionsCheck()
            WhitelistingStep(context, sdkServiceState).runStep()
        }
    }

    fun registerDevice(retryDelay: Int) {
        // With an invalid account nothing is launched, so the call is silently ignored.
        if (accountRepository.isAccountValid()) {
            Util.launchInForeground {
                val registrationPipeline = RegistrationPipeline(
                    context = context,
                    sdkServiceState = sdkServiceState,
                    networkManager = networkManager,
                    config = config,
                    accountRepository = accountRepository,
                    retryDelay = retryDelay,
                )
                registrationPipeline.registerAsync()
            }
        }
    }

    fun updateConfig(configUrl: String) {
        HtLog.v("Update config from Url $configUrl", Tags(this::class.java))
        // A URL equal to the current config id returns early, with no network request.
        if (configUrl == sdkServiceState.currentConfigId) {
            HtLog.v("this config is already in use", Tags(this::class.java))
            return
        }
        Util.launchInForeground {
            // Unlike registration, the config download uses Injector's basic network manager and
            // shared scheduler and repositories, with this provider passed in so the step can call
            // back into it.
            UpdateConfigStep(
                networkManager = Injector.basicNetworkManager,
                config = config,
                configUrl = configUrl,
                sdkServiceState = sdkServiceState,
                scheduler = Injector.timedScheduler,
                configRepository = Injector.configRepository,
                batteryDataProvider = Injector.batteryDataProvider,
                sdkCore = sdkCore,
                coreSDKProvider = this@CoreSDKProvider,
            ).runStep()
        }
    }

    fun setAvailability(availability: Availability) {
        // Only AVAILABLE registers true; every other Availability value registers as unavailable.
        handleIntentChange(
            SdkAvailabilityIntentChange(
                AvailabilityRegistration(
                    availability == Availability.AVAILABLE,
                    Time.now().timestamp,
                ),
            ),
        )
    }

    fun getAvailability() = sdkServiceState.availability.getValueOrDefault()

    val isTracking: StateFlow<TrackingRegistration> = sdkServiceState.isTracking()

    /**
     * A missing tracking registration reads as not tracking.
     */
    fun getIsTrackingBoolean() = isTracking.value?.tracking ?: false
}
