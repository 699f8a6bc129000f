/*
 * Holds the SDK's runtime state for one account as StateFlows and plain fields, mirrors most of it
 * into the DataStore, and turns EventBus events into state changes or command lists. The
 * constructor reads the persisted values once. Each persisting setter first updates the in-memory
 * value and then writes it in a background coroutine. The tracking and availability setters also
 * post an event when their flag flips. Visibility, location-settings and permission events arrive
 * through the subscriptions registered in init; the last two become GeneralSDKStateChangeCommand
 * lists only while a session is collecting. latestLocation and getRestartEvent derive results from
 * this state on demand, and dropState unregisters and deletes the account keys.
 */
package com.dranetec.sdk.service

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.location.Location
import android.os.Build
import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.TrackingRegistration
import com.dranetec.sdk.OutageReason
import com.dranetec.sdk.Result
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.eventbus.BecameAvailableEvent
import com.dranetec.sdk.eventbus.BecameUnavailableEvent
import com.dranetec.sdk.eventbus.PermissionRequestFinishedEvent
import com.dranetec.sdk.eventbus.TrackingStartEvent
import com.dranetec.sdk.eventbus.TrackingStopEvent
import com.dranetec.sdk.models.CollectingLocations
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.permissions.ActivityPermissionDenied
import com.dranetec.sdk.permissions.ActivityPermissionGranted
import com.dranetec.sdk.permissions.ActivityPermissionStatus
import com.dranetec.sdk.permissions.GeneralSDKStateChangeCommand
import com.dranetec.sdk.permissions.LocationPermissionDenied
import com.dranetec.sdk.permissions.LocationPermissionGrantedAlways
import com.dranetec.sdk.permissions.LocationPermissionGrantedForegroundResumption
import com.dranetec.sdk.permissions.LocationPermissionGrantedForegroundStart
import com.dranetec.sdk.permissions.LocationPermissionGrantedResumption
import com.dranetec.sdk.permissions.LocationPermissionImprecise
import com.dranetec.sdk.permissions.LocationPermissionInsufficientForBackground
import com.dranetec.sdk.permissions.LocationPermissionStatus
import com.dranetec.sdk.permissions.LocationServicesBatterySaverMode
import com.dranetec.sdk.permissions.LocationServicesDisabled
import com.dranetec.sdk.permissions.LocationServicesEnabled
import com.dranetec.sdk.permissions.PermissionsChecker
import com.dranetec.sdk.permissions.PermissionsState
import com.dranetec.sdk.persistence.DataStore
import com.dranetec.sdk.repositories.ConfigRepository
import com.dranetec.sdk.service.health.LocationSettingsChangedEvent
import com.dranetec.sdk.service.health.receivers.VisibilityTransitionEvent
import com.dranetec.sdk.service.timer.NotificationState
import com.dranetec.sdk.utils.StaticUtilsAdapter
import com.dranetec.sdk.utils.Time
import com.dranetec.sdk.utils.Util
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The SDK's shared state for one account. Tracking and availability registrations, the session and
 * the config id are kept in the DataStore, so they outlive the process.
 */
internal class SdkServiceState(
    private val context: Context,
    private val dataStore: DataStore,
    private val latestCoreLocationState: () -> LatestLocationState,
    private val permissionsChecker: PermissionsChecker,
    private val eventFactory: EventFactory,
    configRepository: ConfigRepository
) {

    /**
     * Read once at construction. Reading it back right after a set returns the new value even
     * though the DataStore write may not have finished yet.
     */
    var currentConfigId: String? = dataStore.getString(CONFIG_ID, null)
        set(value) {
            // The backing field is set synchronously, so readers in this process never wait for
            // the background write.
            field = value
            Util.launchInBackground { dataStore.putString(CONFIG_ID, value) }
        }

    /**
     * Seeded from the id persisted at construction; assigning currentConfigId later does not
     * change this flow by itself.
     */
    val config: MutableStateFlow<HTConfig> = MutableStateFlow(configRepository.configForId(currentConfigId))

    /**
     * With nothing stored, this starts as not tracking with date 0.
     */
    private val tracking = MutableStateFlow(
        TrackingRegistration(dataStore.getBoolean(TRACKING, false), dataStore.getLong(TRACKING_DATE, 0))
    )

    /**
     * Same defaults as tracking: not available, date 0, when nothing is stored.
     */
    private val _availability = MutableStateFlow(
        AvailabilityRegistration(dataStore.getBoolean(AVAILABLE, false), dataStore.getLong(AVAILABLE_DATE, 0))
    )
    /**
     * Read-only view; every write goes through setAvailability, which also persists and posts
     * events.
     */
    val availability: StateFlow<AvailabilityRegistration> = _availability

    /**
     * Follows the tracking flag of the registration; the core turns on and off with it.
     */
    private val _startTracking = MutableStateFlow(tracking.value.tracking)
    /**
     * Read-only view of the mirror that setTracking keeps equal to the registration's flag.
     */
    val startTracking: StateFlow<Boolean> = _startTracking

    /**
     * Emits on every change of either flag, but not the value they hold at construction.
     */
    val availabilityAndTrackingStatus: Flow<AvailabilityAndTrackingStatus> =
        combine(tracking, availability) { t, a -> AvailabilityAndTrackingStatus(t.tracking, a.available) }
            .distinctUntilChanged()
            .drop(1)

    /**
     * A stored string that names no CollectingLocations entry makes valueOf throw while the state
     * is built. restartPending below reads this flow, so this property must stay declared above
     * it.
     */
    private val _collectingLocations = MutableStateFlow(
        CollectingLocations.valueOf(
            dataStore.getString(COLLECTING, null) ?: CollectingLocations.NOT_COLLECTING_LOCATIONS.name
        )
    )
    val collectingLocations: StateFlow<CollectingLocations> = _collectingLocations

    /**
     * A session still marked as collecting when the state is built means the process died while
     * tracking.
     */
    private val restartPending = AtomicBoolean(isCollecting())

    /**
     * Starts as background and changes only when a VisibilityTransitionEvent arrives; it is not
     * persisted.
     */
    private val _foregroundState = MutableStateFlow(false)
    val foregroundState: StateFlow<Boolean> = _foregroundState

    /**
     * In memory only, so it returns to true in every new process.
     */
    val isFakeLocationProhibited = MutableStateFlow(true)

    /**
     * Shares this state's DataStore, so dropState's key deletion does not touch what it stores.
     */
    val notificationState = NotificationState(dataStore)

    /**
     * In memory only; zero until something assigns it.
     */
    var lastSyncTime: Long = 0

    var lastLocationUpdateTime: Long = 0

    /**
     * Written by updateLocation and returned by latestLocation only when the core reports a
     * LatestLocation.
     */
    private var lastLocation: Location? = null

    /**
     * Persisted like currentConfigId, but dropState does not delete its key, so it survives an
     * account drop.
     */
    var whitelisted: Boolean = dataStore.getBoolean(WHITELISTED, false)
        set(value) {
            field = value
            Util.launchInBackground { dataStore.putBoolean(WHITELISTED, value) }
        }

    /**
     * With nothing stored, background location counts as required. This flag decides the
     * foreground-only case in onPermissionRequestFinished.
     */
    private var backgroundLocationPermissionRequired = dataStore.getBoolean(BACKGROUND_REQUIRED, true)

    /**
     * Baseline for the diff in onPermissionRequestFinished, which replaces it with each event's
     * state.
     */
    private var permissionsState: PermissionsState = permissionsChecker.getPermissionsState()

    /**
     * tryEmit never suspends. While at least one collector is subscribed, up to 16 undelivered
     * lists are buffered, and a further tryEmit returns false and that list is lost. With no
     * collectors, emitted lists are not kept.
     */
    private val generalSDKStateChangeCommands =
        MutableSharedFlow<List<GeneralSDKStateChangeCommand>>(extraBufferCapacity = 16)

    init {
        // EventBus rejects registering the same subscriber twice, so the check avoids that. The
        // @Subscribe methods below receive nothing until this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Exposes the whole registration, date included, unlike startTracking, which carries only the
     * flag.
     */
    fun isTracking(): StateFlow<TrackingRegistration> = tracking

    fun setTracking(registration: TrackingRegistration) {
        // Only the flag counts as a change. A new date with the same flag is stored and persisted
        // but posts no event.
        val changed = tracking.value.tracking != registration.tracking
        tracking.value = registration
        _startTracking.value = registration.tracking
        // The two writes run after this method returns, so a DataStore read made right away can
        // still see the old registration.
        Util.launchInBackground {
            dataStore.putBoolean(TRACKING, registration.tracking)
            dataStore.putLong(TRACKING_DATE, registration.date)
        }
        if (changed) {
            // Posted synchronously after the flows are updated, so subscribers that read this
            // state already see the new registration.
            EventBus.getDefault().post(if (registration.tracking) TrackingStartEvent else TrackingStopEvent)
        }
    }

    fun setAvailability(registration: AvailabilityRegistration) {
        // As in setTracking, a new date alone updates and persists the registration without
        // posting an event.
        val changed = _availability.value.available != registration.available
        _availability.value = registration
        Util.launchInBackground {
            dataStore.putBoolean(AVAILABLE, registration.available)
            dataStore.putLong(AVAILABLE_DATE, registration.date)
        }
        if (changed) {
            EventBus.getDefault().post(if (registration.available) BecameAvailableEvent else BecameUnavailableEvent)
        }
    }

    /**
     * Marks the session as collecting and returns its start time.
     */
    fun setSessionStarted(): Long {
        // The flow changes before the timestamp is taken, so collectors may see collecting before
        // the caller has the start time.
        setCollectingLocations(CollectingLocations.COLLECTING_LOCATIONS)
        return Time.now().timestamp
    }

    fun endSession() {
        setCollectingLocations(CollectingLocations.NOT_COLLECTING_LOCATIONS)
    }

    /**
     * Both session transitions use this path, so the flow and the persisted name always move
     * together.
     */
    private fun setCollectingLocations(value: CollectingLocations) {
        _collectingLocations.value = value
        Util.launchInBackground { dataStore.putString(COLLECTING, value.name) }
    }

    private fun isCollecting() = collectingLocations.value == CollectingLocations.COLLECTING_LOCATIONS

    fun isBackgroundLocationPermissionRequired() = backgroundLocationPermissionRequired

    fun setBackgroundLocationPermissionRequired(isRequired: Boolean) {
        backgroundLocationPermissionRequired = isRequired
        Util.launchInBackground { dataStore.putBoolean(BACKGROUND_REQUIRED, isRequired) }
    }

    /**
     * True only when the adapter reports exactly its LOW status; any other status counts as not
     * low.
     */
    fun isLowBattery() =
        StaticUtilsAdapter.sInstance.getBatteryStatus(context) == StaticUtilsAdapter.LOW

    fun updateLocation(location: Location) {
        // Kept in memory only; latestLocation returns it while tracking and the core reports a
        // location.
        lastLocation = location
    }

    /**
     * The last fix while tracking, or why there is none.
     */
    val latestLocation: Result<Location, OutageReason>
        get() {
            // Reads the permissions afresh rather than using the cached permissionsState, so a
            // change not yet announced by an event is still seen.
            val permissions = permissionsChecker.getPermissionsState()
            // The first matching check decides. For example, with tracking off and location
            // permission denied, the reason is NOT_TRACKING.
            val reason = when {
                !tracking.value.tracking -> OutageReason.NOT_TRACKING
                !permissions.hasFineLocationPermission() -> OutageReason.MISSING_LOCATION_PERMISSION
                permissions.activityPermissionStatus == ActivityPermissionStatus.DENIED ->
                    OutageReason.MISSING_ACTIVITY_PERMISSION
                !StaticUtilsAdapter.sInstance.isLocationProvidersEnabled(context) ->
                    OutageReason.LOCATION_SERVICE_DISABLED
                else -> when (latestCoreLocationState()) {
                    is LatestLocation -> lastLocation?.let { return Result.success(it) } ?: OutageReason.NO_GPS_SIGNAL
                    is LatestOutage -> OutageReason.NO_GPS_SIGNAL
                    // With no core data yet, a session already collecting means the signal is
                    // missing; otherwise the start is still in progress.
                    NoData -> if (isCollecting()) OutageReason.NO_GPS_SIGNAL else OutageReason.START_HAS_NOT_FINISHED
                }
            }
            // Reached only when the LatestLocation branch did not return the stored fix.
            return Result.failure(reason)
        }

    /**
     * Commands come only from the two event handlers below, and only while collecting.
     */
    fun getGeneralSDKStateChangeCommands(): Flow<List<GeneralSDKStateChangeCommand>> =
        generalSDKStateChangeCommands

    /**
     * The outage and resumption events of a restart after the process died while collecting,
     * given once.
     */
    fun getRestartEvent(): Flow<List<Event>> = flow {
        // The flow is cold, so this check runs on each collection. Only the first collection after
        // construction emits; every later one completes without emitting.
        if (restartPending.compareAndSet(true, false)) {
            // Looked up only when a restart is reported, so the ActivityManager query happens at
            // most once per instance.
            val exit = lastExitParams()
            // One list holds the outage, dated at the last exit or now when no exit time is known,
            // followed by the resumption.
            emit(
                listOf(
                    eventFactory.getHealthEventForTime(
                        HealthData.OUTAGE_SOFTWARE,
                        exit.timestamp ?: Time.now().timestamp,
                        exit.reason,
                        exit.description
                    ),
                    eventFactory.getHealthEvent(HealthData.RESUMPTION_SOFTWARE, HealthData.RESTARTED)
                )
            )
        }
    }

    private fun lastExitParams(): ExitParams {
        // The exit-history API exists only from Android R, so earlier versions always report an
        // unknown kill with no time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ExitParams(null, HealthData.SDK_KILLED_UNKNOWN, null)
        }
        // Asks for at most one record, the most recent for this package; with an empty history the
        // result is unknown again.
        val exitInfo = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getHistoricalProcessExitReasons(context.packageName, 0, 1)
            .firstOrNull() ?: return ExitParams(null, HealthData.SDK_KILLED_UNKNOWN, null)
        // Each known exit code maps to one HealthData reason. For example, REASON_LOW_MEMORY gives
        // SDK_KILLED_LOW_MEMORY, and any code not listed gives SDK_KILLED_UNKNOWN.
        val reason = when (exitInfo.reason) {
            ApplicationExitInfo.REASON_ANR -> HealthData.SDK_KILLED_ANR
            ApplicationExitInfo.REASON_CRASH -> HealthData.APP_CRASHED
            ApplicationExitInfo.REASON_CRASH_NATIVE -> HealthData.APP_CRASHED_NATIVE
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> HealthData.APP_CRASHED_DEPENDENCY_DIED
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> HealthData.SDK_KILLED_EXCESSIVE
            ApplicationExitInfo.REASON_EXIT_SELF -> HealthData.SDK_KILLED_EXIT_SELF
            ApplicationExitInfo.REASON_FREEZER -> HealthData.SDK_KILLED_FREEZER
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> HealthData.SDK_KILLED_INITIALIZATION_FAILURE
            ApplicationExitInfo.REASON_LOW_MEMORY -> HealthData.SDK_KILLED_LOW_MEMORY
            ApplicationExitInfo.REASON_OTHER -> HealthData.SDK_KILLED_OTHER
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> HealthData.SDK_KILLED_BY_PERMISSIONS_CHANGE
            ApplicationExitInfo.REASON_SIGNALED -> HealthData.SDK_KILLED_SIGNALED
            ApplicationExitInfo.REASON_USER_REQUESTED -> HealthData.SDK_KILLED_BY_USER
            ApplicationExitInfo.REASON_USER_STOPPED -> HealthData.SDK_KILLED_USER_STOPPED
            else -> HealthData.SDK_KILLED_UNKNOWN
        }
        // The record's own time and description go into the outage event, replacing the fallback
        // of now.
        return ExitParams(exitInfo.timestamp, reason, exitInfo.description)
    }

    @Subscribe
    fun onVisibilityTransition(event: VisibilityTransitionEvent) {
        _foregroundState.value = event.isForeground
    }

    /**
     * Location services switched off or on while collecting become outage or resumption commands.
     */
    @Subscribe
    fun onLocationSettingsChanged(event: LocationSettingsChangedEvent) {
        // Outside a session, settings changes produce no command.
        if (!isCollecting()) return
        generalSDKStateChangeCommands.tryEmit(
            listOf(
                when {
                    // Any event type other than the disabled one counts as enabled. A disabled
                    // provider with battery saver on is reported as battery saver mode rather than
                    // disabled.
                    event.eventType != LocationSettingsChangedEvent.LOCATION_PROVIDER_DISABLED -> LocationServicesEnabled
                    StaticUtilsAdapter.sInstance.isBatterySaverEnabled(context) -> LocationServicesBatterySaverMode
                    else -> LocationServicesDisabled
                }
            )
        )
    }

    /**
     * Permission changes while collecting become outage, resumption or status commands.
     */
    @Subscribe
    fun onPermissionRequestFinished(event: PermissionRequestFinishedEvent) {
        // The baseline moves to the new state before the collecting check, so a later session
        // compares against current permissions, not ones from before it started.
        val previous = permissionsState
        val current = event.permissionsState
        permissionsState = current
        if (!isCollecting()) return
        val commands = mutableListOf<GeneralSDKStateChangeCommand>()
        if (previous.locationPermissionStatus != current.locationPermissionStatus) {
            // Without fine location before, a newly granted precise level is reported as a
            // resumption.
            val wasDenied = !previous.hasFineLocationPermission()
            commands += when (current.locationPermissionStatus) {
                // For example, going from DENIED to PRECISE_BACKGROUND_AND_FOREGROUND gives
                // LocationPermissionGrantedResumption, while going from PRECISE_FOREGROUND_ONLY
                // gives LocationPermissionGrantedAlways.
                LocationPermissionStatus.PRECISE_BACKGROUND_AND_FOREGROUND ->
                    if (wasDenied) LocationPermissionGrantedResumption else LocationPermissionGrantedAlways
                LocationPermissionStatus.PRECISE_FOREGROUND_ONLY -> when {
                    // Checked before wasDenied, so when background is required, foreground-only is
                    // always reported as insufficient, even right after a denial.
                    backgroundLocationPermissionRequired -> LocationPermissionInsufficientForBackground
                    wasDenied -> LocationPermissionGrantedForegroundResumption
                    else -> LocationPermissionGrantedForegroundStart
                }
                LocationPermissionStatus.APPROXIMATE -> LocationPermissionImprecise
                LocationPermissionStatus.DENIED -> LocationPermissionDenied
            }
        }
        if (previous.activityPermissionStatus != current.activityPermissionStatus) {
            // Any activity status other than DENIED counts as granted.
            commands += if (current.activityPermissionStatus == ActivityPermissionStatus.DENIED) {
                ActivityPermissionDenied
            } else {
                ActivityPermissionGranted
            }
        }
        // When both permissions change, one list carries the location command first, then the
        // activity command.
        if (commands.isNotEmpty()) {
            generalSDKStateChangeCommands.tryEmit(commands)
        }
    }

    /**
     * Forgets the account's tracking, availability, session and config id, and stops listening.
     */
    fun dropState() {
        // Unregistered first, so no event can change the state while the keys are being deleted.
        EventBus.getDefault().unregister(this)
        // Blocks the calling thread until the deletion finishes. Pending background writes from
        // the setters are not awaited here, and the in-memory flows keep their values.
        runBlocking {
            dataStore.delete(listOf(TRACKING, TRACKING_DATE, AVAILABLE, AVAILABLE_DATE, COLLECTING, CONFIG_ID))
        }
    }

    companion object {
        private const val TRACKING = "sdk_state_tracking"
        private const val TRACKING_DATE = "sdk_state_tracking_date"
        private const val AVAILABLE = "sdk_state_available"
        private const val AVAILABLE_DATE = "sdk_state_available_date"
        private const val COLLECTING = "sdk_state_collecting_locations"
        private const val CONFIG_ID = "sdk_state_config_id"
        /**
         * Not in dropState's deletion list, so it outlives an account drop.
         */
        private const val WHITELISTED = "sdk_state_whitelisted"
        /**
         * Also kept across dropState, like the whitelisted key.
         */
        private const val BACKGROUND_REQUIRED = "sdk_state_background_location_required"
    }
}
