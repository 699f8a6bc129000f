package com.dranetec.sdk.service

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LifecycleService

import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.eventbus.TrackingErrorEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.pipelines.InitResult
import com.dranetec.sdk.pipelines.InitializationPipeline
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.health.L1Event
import com.dranetec.sdk.service.health.StartEvent
import com.dranetec.sdk.utils.ForegroundServiceLauncher
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.ServiceNotificationUtils
import com.dranetec.sdk.utils.Util

import kotlinx.coroutines.flow.StateFlow

import org.greenrobot.eventbus.EventBus

/**
 * The main service of the SDK. Responsible for starting and stopping tracking.
 */
internal class DraneTecSDKService: LifecycleService() {

    private lateinit var mAccountRepository: AccountRepository
    private lateinit var mNetworkManager: AuthorizedNetworkManager
    private lateinit var mEventsQueue: EventsQueue
    private var smallResId: Int = -1
    private var largeResId: Int = -1
    private var body: String? = null
    private var title: String? = null
    private lateinit var mState: SdkServiceState
    private lateinit var config: StateFlow<HTConfig>
    internal lateinit var serviceManager: ServiceManager

    override fun onCreate() {
        super.onCreate()

        // call startForeground as soon as possible after service creation
        startForeground()

        HTLogger.d(TAG, "onCreate")

        mAccountRepository = Injector.getAccountRepository()
        // With an invalid account the service stops itself and returns early, leaving the
        // remaining lateinit fields unassigned.
        if (!mAccountRepository.isAccountValid()) {
            Util.launchInForeground { stopSelf() }
            return
        }

        val account = Injector.getAccount(Injector.getAccountRepository())
        mState = account.sdkServiceState
        config = mState.config

        mNetworkManager = account.networkManager
        mEventsQueue = account.eventsQueue

        serviceManager = account.serviceManager
    }

    /**
     * Controls the way the service behaves for the different intent actions.
     *
     * Start, restart and boot completed intents: update the notification and run the start sequence.
     *
     * Stop intent: pauses tracking, ends the session and stops the service.
     *
     * Update Notification intent: updates the notification properties from the state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        HTLogger.i(TAG, "onStartCommand")
        val action = intent?.action
        HTLogger.d(TAG, "Received intent with action $action")

        // With an invalid account onCreate left the state unset and is stopping the service, so
        // the intent is only reported done.
        if (!::mState.isInitialized) {
            LAUNCHER.reportTaskFinished()
            return START_NOT_STICKY
        }

        // Redelivery makes the system resend the last start intent if the process is killed. Stop
        // switches to START_NOT_STICKY so a stopped service is not recreated.
        var startMode = START_REDELIVER_INTENT

        when (action) {

            ACTION_START, ACTION_RESTART, Intent.ACTION_BOOT_COMPLETED -> {
                updateNotificationProperties()
                // These actions were read from the intent, so it is non-null here.
                executeStartSequence(intent!!)
            }

            ACTION_STOP -> {
                // The hint extra may be absent, and then null is passed on.
                onTrackingPaused(intent?.getSerializableExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") as L1Event?, startId)
                startMode = START_NOT_STICKY
            }

            ACTION_UPDATE_NOTIFICATION -> {
                updateNotificationProperties()
            }

            else -> {
                HTLogger.w(TAG, "Received unknown intent action $action. Ignoring")
            }
        }

        // Runs after every action, including unknown ones, so the launcher always gets a finish
        // report.
        LAUNCHER.reportTaskFinished()

        return startMode
    }

    /**
     * Runs the initialization pipeline and, depending on its result, starts tracking or
     * handles missing permissions or an invalid account.
     */
    private fun executeStartSequence(intent: Intent) {

        // Defaults to false, so permissions are requested only when the start intent opts in.
        val shouldRequestPermissionsIfMissing = intent.getBooleanExtra(
            "com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING",
            false
        )
        val initializationPipeline = InitializationPipeline(
            applicationContext,
            mNetworkManager,
            config,
            mState,
            shouldRequestPermissionsIfMissing,
            mAccountRepository
        )
        val hint = intent.getSerializableExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") as L1Event?
        val event = StartEvent(hint)
        HTLogger.d(TAG, "Got start event $event")

        Util.launchInForeground {

            val result = initializationPipeline.executePipeline()
            when (result) {

                InitResult.SUCCESS -> {
                    // If services fail to start, the service stops and posts a TrackingError so
                    // listeners learn that tracking did not begin.
                    try {
                        serviceManager.onTrackingStart(event)
                    } catch (t: Throwable) {
                        HTLogger.w(TAG, "Failed to start SDK services ${t.localizedMessage}")
                        stopSelf()
                        EventBus.getDefault()
                            .post(TrackingErrorEvent(TrackingError()))
                    }
                }

                InitResult.MISSING_PERMISSIONS -> {
                    Util.launchInForeground {
                        requestMissingPermissions(this@DraneTecSDKService)
                    }
                }

                InitResult.INVALID_ACCOUNT -> {
                    // The error is posted before the invalid account is handled.
                    EventBus.getDefault()
                        .post(TrackingErrorEvent(TrackingError(2)))
                    Util.launchInForeground {
                        handleInvalidAccount(this@DraneTecSDKService)
                    }
                }

                else -> {
                }
            }
        }
    }

    private fun startForeground() {
        // When called from onCreate, the resource ids are still -1 and title and body are null, so
        // the first notification uses these initial values.
        startForeground(
            NOTIFICATION_ID, ServiceNotificationUtils.getForegroundNotification(
                applicationContext,
                smallResId,
                largeResId,
                title,
                body
            )
        )
    }

    private fun updateNotificationProperties() {
        // Cached fields are refreshed from state first, so the rebuilt notification reflects the
        // current settings.
        setNotificationPropertiesFromState()
        ServiceNotificationUtils.updateNotificationProperties(
            applicationContext,
            smallResId,
            largeResId,
            title,
            body,
            NOTIFICATION_ID
        )
    }

    private fun setNotificationPropertiesFromState() {
        val notificationState = mState.notificationState

        smallResId = notificationState.smallIcon
        largeResId = notificationState.largeIcon
        body = notificationState.body
        title = notificationState.title
    }

    private fun onTrackingPaused(hint: L1Event?, startId: Int) {
        HTLogger.d(TAG, "onTrackingPaused")
        // Tracking is paused first, then the session ends, then the service stops, in sequence
        // within one foreground launch. The stop is for this intent only, so Android keeps the
        // service for a start that came after it.
        Util.launchInForeground {
            serviceManager.onTrackingPaused(hint)
            mState.endSession()
            stopSelf(startId)
        }
    }

    companion object {
        private val TAG: String = DraneTecSDKService::class.java.simpleName
        private val LAUNCHER = ForegroundServiceLauncher(DraneTecSDKService::class.java)

        const val ACTION_START = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START"
        const val ACTION_STOP: String = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP"
        const val ACTION_RESTART =
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART"
        const val ACTION_UPDATE_NOTIFICATION =
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION"

        /**
         * The same id is used for startForeground and for updates, so an update replaces the
         * foreground notification rather than adding a second one.
         */
        private const val NOTIFICATION_ID = 101010

        /**
         * Starts the service, applying [block] to the start intent.
         */
        @JvmStatic
        fun start(context: Context, block: Intent.() -> Unit) {
            LAUNCHER.startService(context, block)
        }

        /**
         * Stops the service, applying [block] to the stop intent.
         */
        @JvmStatic
        fun stop(context: Context, block: Intent.() -> Unit = {}) {
            LAUNCHER.stopService( context, block)
        }

        /**
         * Checks if the service is currently running
         * @return true if running, false otherwise
         */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            return LAUNCHER.isServiceRunning(context)

        }
    }
}

/**
 * Tracking cannot run without its permissions; the request step has already reported the denial,
 * so the service stops until the next start.
 */
private fun requestMissingPermissions(service: DraneTecSDKService) {
    HTLogger.w("DraneTecSDKService", "Missing permissions. Stopping service")
    service.stopSelf()
}

/**
 * The server refused the account, so nothing can be sent; the service stops.
 */
private fun handleInvalidAccount(service: DraneTecSDKService) {
    HTLogger.w("DraneTecSDKService", "Invalid account. Stopping service")
    service.stopSelf()
}
