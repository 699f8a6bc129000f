/*
 * Runs the whitelisting prompt as a suspending step and records its outcome in the shared
 * SdkServiceState. runStep returns false right away when the prompt was already shown or the brand
 * needs none. Otherwise it launches WhitelistingActivity and stays suspended until that activity's
 * event arrives, then returns whether the prompt was shown.
 */
package com.dranetec.sdk.permissions

import android.content.Context
import android.content.Intent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.StaticUtilsAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class WhitelistingStep(private val mContext: Context, private val state: SdkServiceState) {

    companion object {

        const val TAG = "WhitelistingStep"

        /**
         * Computed once, when the class is initialised, so the emulator check is evaluated only at
         * that point.
         */
        val NEED_WHITELISTING = Brand.values()
            .filter { it != Brand.Other }
            // Google devices are included only when running on an emulator
            .filter { it != Brand.Google || StaticUtilsAdapter.sInstance.isEmulator() }
            .filter { it != Brand.Nokia }
    }

    /**
     * Holds the suspended caller between launching the activity and receiving the event, and is
     * null when no run is waiting.
     */
    private var pendingContinuation: Continuation<Boolean>? = null

    suspend fun runStep(): Boolean = suspendCoroutine { continuation ->
        HTLogger.d(TAG, "Request whitelisting")
        if (state.whitelisted) {
            HTLogger.v(TAG, "Whitelisting prompt was already shown. Skipping...")
            continuation.resume(false)
        } else if (Brand.ofCurrentDevice !in NEED_WHITELISTING) {
            HTLogger.v(TAG, "No whitelisting required for the device")
            continuation.resume(false)
        } else {
            // Stored before the activity starts so the event handler can find it.
            pendingContinuation = continuation
            // EventBus throws if the same subscriber registers twice, hence the check.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            val intent = Intent(mContext, WhitelistingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            mContext.startActivity(intent)
        }
    }

    @Subscribe
    fun onWhitelistingFinished(event: WhitelistingFinishedEvent) {
        HTLogger.d(TAG, "onWhitelistingFinished ${event.promptShown}")
        EventBus.getDefault().unregister(this)
        // A false result leaves whitelisted unset, so a later run checks the brand again.
        state.whitelisted = event.promptShown
        pendingContinuation?.run {
            // Cleared before resuming so that a second event cannot resume the same continuation
            // twice, which would throw IllegalStateException.
            pendingContinuation = null
            resume(event.promptShown)
        }
    }
}
