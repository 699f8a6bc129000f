/*
 * Suspends a caller until the permission check resolves to PermissionCheckSuccess or
 * PermissionCheckError. If the current grants already suffice, it resumes at once. With
 * asyncRequest false, it runs the result handler directly on a fresh PermissionsState. Otherwise
 * it registers on EventBus, launches PermissionsRequestActivity in a new cleared task, and resumes
 * when that activity posts PermissionRequestFinishedEvent. The continuation field carries the
 * suspended caller from performPermissionsCheck to the subscriber.
 */
package com.dranetec.sdk.permissions

import android.content.Context
import android.content.Intent

import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.eventbus.PermissionRequestFinishedEvent
import com.dranetec.sdk.eventbus.TrackingErrorEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.SdkServiceState

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class PermissionsRequestStep(
    private val context: Context,
    private val asyncRequest: Boolean,
    private val isBackgroundLocationPermissionRequired: Boolean,
    private val sdkServiceState: SdkServiceState
) {

    /**
     * A continuation from suspendCoroutine may be resumed only once, so the handler should run at
     * most once per check.
     */
    private var continuation: Continuation<PermissionCheckResult>? = null
    private val interactionDisallowed = !asyncRequest
    private val permissionsChecker = PermissionsChecker(context)

    suspend fun performPermissionsCheck() : PermissionCheckResult = suspendCoroutine { cont ->
        if (alreadyHasPermissions()) {
            cont.resume(PermissionCheckSuccess)
        } else if (interactionDisallowed) {
            // The continuation is stored before the direct handler call because the handler
            // resumes through this field, not through cont.
            continuation = cont
            onRequestPermissionsResult(
                PermissionRequestFinishedEvent(permissionsChecker.getPermissionsState()))
        } else {
            continuation = cont
            HTLogger.d(TAG, "Show permission request")
            // The greenrobot EventBus throws if an already registered subscriber registers again,
            // hence the guard.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            val permissionsRequestIntent =
                Intent(context, PermissionsRequestActivity::class.java).apply {
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra(
                        PermissionsRequestActivity.BACKGROUND_LOCATION_ACCESS_EXTRA,
                        isBackgroundLocationPermissionRequired
                    )
                }
            context.startActivity(permissionsRequestIntent)
        }
    }

    @Subscribe
    fun onRequestPermissionsResult(event: PermissionRequestFinishedEvent) {
        HTLogger.i(TAG, "executed permission request step : " +
                "Location permission ${event.permissionsState.locationPermissionStatus}, " +
                "Activity permission ${event.permissionsState.activityPermissionStatus}")
        // Only the interactive path registered, so only that path unregisters.
        if (!interactionDisallowed) {
            EventBus.getDefault().unregister(this)
        }
        if (event.permissionsState.hasFullPermissions()) {
            continuation?.resume(PermissionCheckSuccess)
        } else {
            // A denial both resumes the caller with an error and posts a TrackingErrorEvent.
            continuation?.resume(PermissionCheckError(PermissionDeniedError()))
            EventBus.getDefault().post(TrackingErrorEvent(TrackingError(3)))
        }
    }

    /**
     * Example: with the service in the foreground, fine location without background and activity
     * not denied passes; the same grants with the service not in the foreground fail and lead to a
     * prompt.
     */
    private fun alreadyHasPermissions() = (sdkServiceState.foregroundState.value &&
        permissionsChecker.getPermissionsState().hasForegroundPermissions()) ||
        permissionsChecker.getPermissionsState().hasFullPermissions()

    companion object {
        private const val TAG = "PermissionsRequestStep"
    }
}
