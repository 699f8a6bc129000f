/*
 * Gets a bearer token for AuthorizedNetworkManager as a suspending call. getAuthToken returns the
 * repository's cached token when there is one. Otherwise it posts the device id to the
 * authentication URL with Basic credentials and resumes when one of that request's listeners runs.
 * A successful reply is cached, so later calls skip the network until a 401 clears the cache.
 * Failures are sorted by the NetworkResponse extensions in the companion, posted as EventBus
 * events and returned as AuthFailure.
 */
package com.dranetec.sdk.networking

import android.util.Base64
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonObject
import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.eventbus.TrackingErrorEvent
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.utils.Injector
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.flow.StateFlow

internal class GetAuthDataStep(
    private val config: StateFlow<HTConfig>,
    private val networkManager: AuthorizedNetworkManager,
    private val accountRepository: AccountRepository
) {

    /**
     * suspendCoroutine must be resumed exactly once: each early branch resumes and then returns,
     * and on the request path whichever listener fires does the resume.
     */
    suspend fun getAuthToken(): AuthenticationResult = suspendCoroutine { continuation ->
        if (!accountRepository.isAccountValid()) {
            HTLogger.w(TAG, "Account is invalid. Won't fetch the token")
            continuation.resume(
                AuthFailure
            )
            return@suspendCoroutine
        }
        val latestAuthToken = accountRepository.getLatestAuthToken()
        if (latestAuthToken != null) {
            HTLogger.d(TAG, "Returning cached login")
            continuation.resume(AuthSuccess(latestAuthToken))
            return@suspendCoroutine
        }
        val tokenRequest = mapOf("device_id" to accountRepository.deviceId, "scope" to "generation")
        val jsonBody = Injector.gson.toJsonTree(tokenRequest)

        val request = RequestConfig(
            TAG,
            config.value.authenticationUrl,
            jsonBody,
            Response.Listener<JsonObject> { response ->
                HTLogger.d(TAG, "Got auth token response")
                val token = response["access_token"].asString
                accountRepository.setLatestAuthToken(token)
                continuation.resume(AuthSuccess(token))
            },
            Response.ErrorListener { error ->
                HTLogger.w(TAG, "Authentication failed", error)

                var trackingError: TrackingError? = null

                // Trial-ended is checked first. A 400 or 403 whose body mentions the trial ending
                // also posts AccessDeniedEvent and puts the body text in the error. A 401 maps to
                // a TrackingError with no text, and any other failure posts no event.
                if (error?.networkResponse.isTrialEnded()) {
                    EventBus.getDefault().post(AccessDeniedEvent())
                    trackingError =
                        TrackingError(
                            2,
                            String(error?.networkResponse?.data ?: ByteArray(0))
                        )
                } else if (error?.networkResponse.isInvalidKeyError()) {
                    trackingError = TrackingError(
                        1
                    )
                }

                trackingError?.let { TrackingErrorEvent(it) }?.let {
                    EventBus.getDefault().post(
                        it
                    )
                }

                continuation.resume(AuthFailure)
            },
            Request.Method.POST
        )
        // Basic credentials use the publishable key as the user name with an empty password,
        // Base64-encoded on one line.
        var postCredentials = "%s:".format(
            accountRepository.publishableKey
        )
        postCredentials = "Basic " + Base64.encodeToString(
            postCredentials.toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP
        )
        request.additionalHeaders["Authorization"] = postCredentials

        networkManager.executeAuthenticationRequest(request)
    }

    companion object {

        private const val TAG = "GetAuthDataStep"
        private val FORBIDDEN: List<Int> = listOf(HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_FORBIDDEN)

        /**
         * True only for a 400 or 403 whose body, decoded as UTF-8, contains the trial-ended text.
         * A null response gives false, because a null status is not in the list.
         */
        fun NetworkResponse?.isTrialEnded(): Boolean {
            return FORBIDDEN.contains(
                this?.statusCode
            ) && String(this?.data ?: ByteArray(0)).contains(AuthorizedNetworkManager.TRIAL_ENDED)
        }

        fun NetworkResponse?.isInvalidKeyError(): Boolean {
            if (this == null) return false
            return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
        }
    }
}
