/*
 * Runs SDK start-up as a fixed sequence of suspending steps and maps the outcome to an InitResult.
 * An AuthFailure from the auth-token step ends the run at once with INVALID_ACCOUNT. Otherwise the
 * push-token fetch and device registration run next, but their results are only logged and never
 * change the outcome. The permission check alone then decides between SUCCESS and
 * MISSING_PERMISSIONS.
 */
package com.dranetec.sdk.pipelines

import android.content.Context

import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.networking.AuthFailure
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.GetAuthDataStep
import com.dranetec.sdk.permissions.PermissionCheckError
import com.dranetec.sdk.permissions.PermissionCheckSuccess
import com.dranetec.sdk.permissions.PermissionsRequestStep
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.DraneTecInitProvider
import com.dranetec.sdk.utils.Injector

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.flow.StateFlow

internal class InitializationPipeline(
    applicationContext: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: StateFlow<HTConfig>,
    private val sdkState: SdkServiceState,
    shouldRequestPermissions: Boolean,
    accountRepository: AccountRepository
) {

    private val authDataStep =
        GetAuthDataStep(config, networkManager, accountRepository)
    private val pushTokenStep = RefreshPushTokenStep(accountRepository)
    /**
     * Whether background location is required is read from sdkState once, when the pipeline is
     * constructed, not on each execution.
     */
    private val permissionStep = PermissionsRequestStep(
        applicationContext,
        shouldRequestPermissions,
        sdkState.isBackgroundLocationPermissionRequired(),
        sdkState
    )

    suspend fun executePipeline(): InitResult {
        HtLog.v("executing initialization pipeline", Tags(javaClass))

        val authResult = authDataStep.getAuthToken()
        // Only this exact AuthFailure value stops the pipeline; every other auth result lets it
        // continue.
        if (authResult == AuthFailure) {
            return InitResult.INVALID_ACCOUNT
        }

        val pushTokenResult = pushTokenStep.getToken()
        HTLogger.v(TAG, "Push token retrieval result $pushTokenResult")

        // A new registration step is built on each execution, taking its context and repositories
        // from DraneTecInitProvider and Injector instead of the constructor arguments, so device
        // data is gathered at call time.
        val result = DeviceRegistrationStep(
            DraneTecInitProvider.applicationContext,
            networkManager,
            sdkState,
            config,
            Injector.getAccountRepository(),
            Injector.getOsFrameworkApi()
        ).register()

        HtLog.v("Registration result: $result", Tags(result.javaClass))

        // A PermissionCheckError of any kind maps to MISSING_PERMISSIONS.
        val permissionResult = permissionStep.performPermissionsCheck()
        if (permissionResult == PermissionCheckSuccess) {
            return InitResult.SUCCESS
        } else if (permissionResult is PermissionCheckError) {
            return InitResult.MISSING_PERMISSIONS
        }
        // Reached only for a permission result that is neither PermissionCheckSuccess nor a
        // PermissionCheckError.
        throw NoWhenBranchMatchedException()

    }

    companion object {
        private const val TAG = "InitializationPipeline"
    }

}
