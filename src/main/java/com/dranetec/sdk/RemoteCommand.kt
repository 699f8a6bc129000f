/*
 * Turns a Gson-parsed remote command into core SDK actions. executeCommand picks an intent change
 * type from two inputs: the source (push or sync) and which of the tracking and availability parts
 * are present. It then passes that change, and any config URL, to the account's core SDK provider.
 * commandSource must be set before executeCommand is called, or no intent change is made.
 */
package com.dranetec.sdk

import com.google.gson.annotations.SerializedName
import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.IntentChange
import com.dranetec.coresdk.android.model.PushAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.PushTrackingIntentChange
import com.dranetec.coresdk.android.model.SettingsAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingAvailabilityIntentChange
import com.dranetec.coresdk.android.model.SettingsTrackingIntentChange
import com.dranetec.coresdk.android.model.TrackingRegistration
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.Time

/**
 * Any field may be absent in the JSON and is then null; the m-prefixed fields are read only inside
 * executeCommand.
 */
internal data class RemoteCommand constructor(
    @SerializedName("tracking") private val mTrackingCommand: TrackingCommand?,
    @SerializedName("config") private val mConfigUrl: String?,
    @SerializedName("last_updated_at") private val mLastChanged: String?,
    @SerializedName("availability") private val mAvailability: AvailabilityCommand?
) {

    // Where the command came from; selects push or settings intent changes. Unset means no change.
    @JvmField
    internal var commandSource: RemoteCommandSource? = null

    fun executeCommand() {

        // Push sources map to Push* changes and sync sources to Settings* changes; each combines
        // whichever of tracking and availability is present.
        val intentChange: IntentChange? = when (commandSource) {
            RemoteCommandSource.PUSH -> {
                if (mTrackingCommand != null || mAvailability != null) {
                    if (mTrackingCommand != null && mAvailability != null) {
                        // Tracking uses last_updated_at as its time, while availability uses its
                        // own recorded_at; the times are parsed with Time.fromStringOrNow.
                        PushTrackingAvailabilityIntentChange(
                                TrackingRegistration(mTrackingCommand == TrackingCommand.START,
                                                     Time.fromStringOrNow(mLastChanged).timestamp),
                                AvailabilityRegistration(mAvailability.status ?: false,
                                                         Time.fromStringOrNow(
                                                         mAvailability.recordedAt).timestamp)
                        )
                    } else {
                        when {
                            mTrackingCommand != null -> {
                                PushTrackingIntentChange(
                                        TrackingRegistration(
                                                mTrackingCommand == TrackingCommand.START,
                                                Time.fromStringOrNow(
                                                        mLastChanged).timestamp)
                                )
                            }
                            mAvailability != null -> {
                                PushAvailabilityIntentChange(
                                        AvailabilityRegistration(mAvailability.status ?: false,
                                                                 Time.fromStringOrNow(
                                                                         mAvailability.recordedAt).timestamp)
                                )
                            }
                            else -> {
                                null
                            }
                        }
                    }
                } else {
                    null
                }
            }
            RemoteCommandSource.SYNC -> {
                if (mTrackingCommand != null || mAvailability != null) {
                    if (mTrackingCommand != null && mAvailability != null) {
                        SettingsTrackingAvailabilityIntentChange(
                                TrackingRegistration(mTrackingCommand == TrackingCommand.START,
                                                     Time.fromStringOrNow(mLastChanged).timestamp),
                                AvailabilityRegistration(mAvailability.status ?: false,
                                                         Time.fromStringOrNow(
                                                         mAvailability.recordedAt).timestamp)
                        )
                    } else {
                        when {
                            mTrackingCommand != null -> {
                                SettingsTrackingIntentChange(
                                        TrackingRegistration(
                                                mTrackingCommand == TrackingCommand.START,
                                                Time.fromStringOrNow(
                                                        mLastChanged).timestamp)
                                )
                            }
                            mAvailability != null -> {
                                SettingsAvailabilityIntentChange(
                                        AvailabilityRegistration(mAvailability.status ?: false,
                                                                 Time.fromStringOrNow(
                                                                         mAvailability.recordedAt).timestamp)
                                )
                            }
                            else -> {
                                null
                            }
                        }
                    }
                } else {
                    null
                }
            }
            // With no source set, the change is null and only the config URL can still apply.
            null -> null
        }

        val accountRepository = Injector.getAccountRepository()
        // The change is built before this check, but with an invalid account nothing is applied,
        // not even the config update.
        if (!accountRepository.isAccountValid()) {
            return
        }

        val coreSDKProvider = Injector.getAccount(accountRepository).coreSDKProvider

        when {
            // With a valid account but no tracking or availability part, only a warning is logged.
            intentChange != null -> {
                HtLog.d("execute L0 Command: starting tracking", Tags(javaClass))
                coreSDKProvider.handleIntentChange(intentChange)
            }
            else -> {
                HTLogger.w(TAG, "executeCommand: Can't parse command")
            }
        }

        // The config update runs after the intent change and does not depend on whether one was
        // parsed.
        if (mConfigUrl != null) coreSDKProvider.updateConfig(configUrl = mConfigUrl)
    }

    companion object {
        private const val TAG = "RemoteCommand"
    }
}
