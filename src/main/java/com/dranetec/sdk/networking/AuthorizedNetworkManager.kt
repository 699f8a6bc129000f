/*
 * Sends requests that need a bearer token. execute checks the account and the retry count, then,
 * on a foreground coroutine, asks GetAuthDataStep for a token, which comes from the repository
 * cache or from a token request sent back through executeAuthenticationRequest.
 * executeAuthenticatedNetworkRequest adds the token and wraps the error listener, so that a 401
 * clears the cached token, raises currentRetryCount and runs execute again. The same RequestConfig
 * is changed in place, so its headers, listener and retry count carry over between attempts.
 */
package com.dranetec.sdk.networking

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.utils.Util
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.StateFlow

internal class AuthorizedNetworkManager(
    private val config: StateFlow<HTConfig>,
    private val accountRepository: AccountRepository,
    private val httpClient: HTTPClient
) : NetworkManager {

    override fun execute(
        networkRequest: RequestConfig
    ) {
        HTLogger.d(TAG, "Executing request $networkRequest")

        if (!accountRepository.isAccountValid()) {
            networkRequest.errorListener.onErrorResponse(VolleyError("Invalid account"))
            return
        }

        // Ends the retry loop without fetching a token, by reporting a made-up 401 response with
        // no headers or body.
        if (RequestConfig.MAX_RETRY_COUNT_ON_AUTH_FAILURE == networkRequest.currentRetryCount) {
            val networkResponse = NetworkResponse(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                null, false, 0, null
            )
            val exception = VolleyError(networkResponse)
            networkRequest.errorListener.onErrorResponse(exception)
            return
        }
        // retrieve auth header
        val getAuthDataStep =
            GetAuthDataStep(config, this, accountRepository)
        // The token lookup suspends, so it runs inside a coroutine, and both the success and the
        // failure outcome are delivered from there.
        Util.launchInForeground {
            when (val result = getAuthDataStep.getAuthToken()) {
                is AuthSuccess -> executeAuthenticatedNetworkRequest(
                    networkRequest,
                    result.authToken
                )
                is AuthFailure ->
                    networkRequest.errorListener.onErrorResponse(VolleyError("No auth header"))
                else -> {}
            }
        }
    }

    internal fun executeAuthenticatedNetworkRequest(
        networkRequest: RequestConfig,
        token: String
    ) {
        // Replaces any header from an earlier attempt, so a retry carries the newly fetched token.
        networkRequest.additionalHeaders["Authorization"] = "Bearer $token"
        val originalErrorListener = networkRequest.errorListener
        // On a retry this wraps the previous wrapper, so errors that are not 401, and the 401 that
        // ends the retries, pass through each layer to the caller's listener.
        networkRequest.errorListener =
            Response.ErrorListener { error ->
                // without a response there is nothing to retry
                if (error?.networkResponse == null) {
                    originalErrorListener.onErrorResponse(error)
                } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
                    networkRequest.currentRetryCount < RequestConfig.MAX_RETRY_COUNT_ON_AUTH_FAILURE) {
                    HTLogger.e(TAG, "invalid auth token")
                    // auth token is expired, request new one
                    accountRepository.setLatestAuthToken(null)
                    // retry
                    networkRequest.currentRetryCount += 1
                    execute(networkRequest)
                } else {
                    originalErrorListener.onErrorResponse(error)
                }
            }
        // Uses the request's own method, unlike executeAuthenticationRequest.
        httpClient.executeHttpRequest(networkRequest, networkRequest.requestMethod)
    }

    companion object {

        private const val TAG = "NetworkManagerImpl"
        const val TRIAL_ENDED = "trial ended"
    }

    /**
     * Sends the token request with POST and skips the account check, the retry handling and the
     * bearer header that execute adds.
     */
    fun executeAuthenticationRequest(request: RequestConfig) {
        httpClient.executeHttpRequest(request, Request.Method.POST)
    }
}
