/*
 * Runs one device registration pass. It first fetches and stores a push token through
 * RefreshPushTokenStep, then builds a DeviceRegistrationStep and calls register. A failed token
 * lookup does not stop registration. On RegistrationError, scheduleRetry posts a delayed callback
 * on the main looper, which asks the core SDK provider to register again with double the delay.
 * Each pass builds fresh step objects.
 */
package com.dranetec.sdk.pipelines

import android.content.Context
import android.os.Handler
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.Injector
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.TimeUnit

internal class RegistrationPipeline(
    private val context: Context,
    private val sdkServiceState: SdkServiceState,
    private val networkManager: AuthorizedNetworkManager,
    private val config: StateFlow<HTConfig>,
    private val accountRepository: AccountRepository,
    private val retryDelay: Int,
) {
    suspend fun registerAsync() {
        val pushTokenStep = RefreshPushTokenStep(accountRepository)

        // getToken also writes the result into accountRepository, so the token or its error is
        // stored before DeviceRegistrationStep is built.
        val pushTokenResult = pushTokenStep.getToken()
        HTLogger.v(TAG, "Push token retrieval result $pushTokenResult")

        val registrationStep = DeviceRegistrationStep(
            context,
            networkManager,
            sdkServiceState,
            config,
            accountRepository,
            osFrameworkApi = Injector.getOsFrameworkApi()
        )

        when (val result = registrationStep.register()) {
            is RegistredSuccessfully -> {
                HTLogger.d(TAG, "Device was successfully registered")
            }
            is RegistrationError -> {
                HTLogger.d(TAG, "Failed to register ${result.error}. Retrying...")
                scheduleRetry()
            }
        }
    }

    private fun scheduleRetry() {
        // Runs on the main looper after retryDelay seconds; e.g. 5 waits 5000 ms and passes 10 to
        // registerDevice.
        Handler(context.mainLooper).postDelayed(
            {
                // Validity is checked when the callback fires, not when it is scheduled, so an
                // account invalidated during the delay ends the retry chain.
                if (accountRepository.isAccountValid()) {
                    Injector.getAccount(accountRepository).coreSDKProvider.registerDevice(
                        retryDelay * 2 // exponential backoff
                    )
                }
            },
            TimeUnit.SECONDS.toMillis(retryDelay.toLong())
        )
    }

    companion object {
        private const val TAG = "RegistrationPipeline"
    }
}
