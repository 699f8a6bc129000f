/*
 * Builds, for a valid account, the graph of services the SDK runs on and exposes the few that
 * callers need. The constructor wires objects in dependency order. It passes shared instances such
 * as the events queue, the network manager, the service state and its config into every consumer,
 * so they all see the same state. Construction fails if the account repository holds no valid
 * account, and dropState clears both the service state and the database.
 */
package com.dranetec.sdk.utils

import android.content.Context
import com.dranetec.sdk.AvailabilityStateObserver
import com.dranetec.sdk.CoreSDKProvider
import com.dranetec.sdk.TrackingStateObserver
import com.dranetec.sdk.activity.ActivityProvider
import com.dranetec.sdk.core.Core
import com.dranetec.sdk.core.SDKCore
import com.dranetec.sdk.core.SwiftCore
import com.dranetec.sdk.effects.ActivityHandler
import com.dranetec.sdk.effects.RequestActivityUpdatesHandler
import com.dranetec.sdk.effects.ResumptionEffectHandler
import com.dranetec.sdk.effects.SendStartStatusUpdateEffectHandler
import com.dranetec.sdk.effects.SendStopStatusUpdateEffectHandler
import com.dranetec.sdk.effects.SetAvailabilityEffectHandler
import com.dranetec.sdk.effects.SetTrackingEffectHandler
import com.dranetec.sdk.effects.StartTrackingWithResumptionEffectHandler
import com.dranetec.sdk.effects.StopTrackingWithOutageEffectHandler
import com.dranetec.sdk.events.LegacyEventsMapper
import com.dranetec.sdk.models.GeotagProcessor
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.HTTPClient
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.EventsQueue
import com.dranetec.sdk.service.HTServiceFactory
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.ServiceManager
import com.dranetec.sdk.service.sensor.LocationSensor
import com.dranetec.sdk.service.sync.DeviceSyncStepFactory
import com.dranetec.sdk.service.sync.SyncBroker
import com.dranetec.sdk.service.sync.SyncService
import com.dranetec.sdk.service.timer.CoroutineTimerManager

internal class AccountScope(
    applicationScope: ApplicationScope,
    account: AccountRepository
) {
    val serviceManager: ServiceManager
    private val trackingStateObserver: TrackingStateObserver
    val coreSDKProvider: CoreSDKProvider
    private val availabilityStateObserver: AvailabilityStateObserver
    private val activityProvider: ActivityProvider
    private val context: Context = applicationScope.context
    val eventsQueue: EventsQueue
    val networkManager: AuthorizedNetworkManager
    private val serviceFactory: HTServiceFactory
    val sdkServiceState: SdkServiceState
    private val syncStepFactory: DeviceSyncStepFactory
    private val syncService: SyncService
    private val legacyEventsMapper: LegacyEventsMapper
    private val httpClient: HTTPClient
    private val sdkCore: SDKCore
    private val geotagProcessor: GeotagProcessor

    /**
     * Lazy because property initializers run in declaration order before the init block, so an
     * eager initializer here would read sdkServiceState before it is assigned. The first access,
     * when serviceFactory is built, comes after sdkServiceState exists, and the same instance is
     * later handed to Core and CoreSDKProvider.
     */
    private val locationSensor: LocationSensor by lazy {
        LocationSensor(context, sdkServiceState)
    }

    init {
        // require throws IllegalArgumentException with this message, so no scope is ever built
        // without a valid account.
        require(account.isAccountValid()) { "No valid account in repository" }

        // The location-state supplier reads sdkCore only when it is invoked, which lets it
        // reference Core before Core is constructed below; it must not be invoked until sdkCore
        // has been assigned.
        sdkServiceState = SdkServiceState(
            applicationScope.context,
            applicationScope.dataStore,
            { sdkCore.latestCoreLocationState.value },
            applicationScope.permissionsChecker,
            Injector.eventFactory,
            Injector.configRepository
        )

        activityProvider = ActivityProvider(context)

        httpClient = HTTPClient(context)
        // Built from the config owned by sdkServiceState, so sdkServiceState must exist first. The
        // sync steps, the events queue, the geotag processor and CoreSDKProvider all reuse this
        // one manager.
        networkManager = AuthorizedNetworkManager(
            sdkServiceState.config,
            account,
            httpClient
        )

        trackingStateObserver = TrackingStateObserver(context, sdkServiceState, account)
        availabilityStateObserver = AvailabilityStateObserver(sdkServiceState)

        syncStepFactory = DeviceSyncStepFactory(
            networkManager,
            sdkServiceState.config,
            sdkServiceState,
            applicationScope.timedScheduler,
            applicationScope.gson
        )

        // The broker shares the application-wide timedScheduler with the step factory and with
        // ServiceManager.
        syncService = SyncBroker(
            context,
            applicationScope.timedScheduler,
            syncStepFactory
        )

        eventsQueue = EventsQueue(
            context,
            sdkServiceState.config,
            networkManager,
            account,
            applicationScope.gson,
            applicationScope.dbHelper
        )

        serviceFactory = HTServiceFactory(context, locationSensor)

        legacyEventsMapper = LegacyEventsMapper(StaticUtilsAdapter.sInstance)

        // Core receives its own CoroutineTimerManager and shares eventsQueue and
        // legacyEventsMapper with its effect handlers, so events produced by Core and by the
        // handlers land in one queue.
        sdkCore = Core(
            context = context,
            sdkServiceState = sdkServiceState,
            timerManager = CoroutineTimerManager(),
            activityProvider = activityProvider,
            locationProvider = locationSensor,
            batteryDataProvider = Injector.batteryDataProvider,
            eventsQueue = eventsQueue,
            legacyEventsMapper = legacyEventsMapper,
            coreStateMachine = SwiftCore(),
            activityHandler = ActivityHandler(eventsQueue, legacyEventsMapper),
            requestActivityUpdatesHandler = RequestActivityUpdatesHandler(activityProvider),
            resumptionEffectHandler = ResumptionEffectHandler(eventsQueue, legacyEventsMapper),
            sendStartStatusUpdateEffectHandler = SendStartStatusUpdateEffectHandler(Injector.eventFactory, eventsQueue),
            sendStopStatusUpdateEffectHandler = SendStopStatusUpdateEffectHandler(Injector.eventFactory, eventsQueue),
            setAvailabilityEffectHandler = SetAvailabilityEffectHandler(sdkServiceState),
            setTrackingEffectHandler = SetTrackingEffectHandler(sdkServiceState),
            startTrackingWithResumptionEffectHandler = StartTrackingWithResumptionEffectHandler(context, Injector.eventFactory, eventsQueue),
            stopTrackingWithOutageEffectHandler = StopTrackingWithOutageEffectHandler(context, Injector.eventFactory, eventsQueue)
        )

        geotagProcessor = GeotagProcessor(
            context,
            networkManager,
            sdkServiceState.config,
            account,
            applicationScope.gson,
            applicationScope.dbHelper,
            sdkServiceState,
        )

        // Needs sdkCore, syncService, geotagProcessor and both observers, so it is created after
        // all of them.
        coreSDKProvider = CoreSDKProvider(
            sdkServiceState,
            context,
            networkManager,
            sdkServiceState.config,
            trackingStateObserver,
            availabilityStateObserver,
            geotagProcessor,
            account,
            syncService,
            locationSensor,
            Injector.batteryDataProvider,
            sdkCore,
            applicationScope.permissionsChecker
        )

        // Created last, it takes the same eventsQueue, syncService and timedScheduler as the
        // components above.
        serviceManager = ServiceManager(
            sdkServiceState.config,
            sdkServiceState,
            eventsQueue,
            applicationScope.timedScheduler,
            syncService,
            serviceFactory,
        )
    }

    /**
     * Resets the service state before deleting everything through the database helper held by
     * Injector; the objects this scope built stay in place.
     */
    fun dropState() {
        sdkServiceState.dropState()
        Injector.dbHelper.deleteAll()
    }
}
