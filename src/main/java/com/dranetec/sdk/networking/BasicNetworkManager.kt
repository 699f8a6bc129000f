/*
 * Runs unauthenticated requests with OkHttp and hands each body to the RequestConfig listeners as
 * a Gson JsonObject. Only a success code with a body that parses to a JSON object reaches the
 * success listener. Network failures, other status codes and parse failures all go to the error
 * listener as a VolleyError.
 */
package com.dranetec.sdk.networking

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.dranetec.sdk.logger.HTLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class BasicNetworkManager(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson
) : NetworkManager {

    override fun execute(
        networkRequest: RequestConfig
    ) {
        HTLogger.v(TAG, "Executing request to url ${networkRequest.url}")
        // Only the URL is taken from the config, so the call is a GET with no extra headers and no
        // body.
        val safeRequest = Request.Builder().url(networkRequest.url).build()
        // enqueue returns at once and calls back on an OkHttp worker thread, so the listeners run
        // off the caller's thread.
        okHttpClient.newCall(safeRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HTLogger.w(TAG, "Request to ${networkRequest.url} failed", e)
                networkRequest.errorListener.onErrorResponse(VolleyError(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use {
                    val body = it.body?.string()
                    if (!it.isSuccessful || body == null) {
                        networkRequest.errorListener.onErrorResponse(
                            VolleyError("Unexpected response ${it.code}")
                        )
                        return
                    }
                    // A body that is not a JSON object reports an error with Gson's reason.
                    val json = try {
                        gson.fromJson(body, JsonObject::class.java) ?: throw JsonParseException("Empty body")
                    } catch (e: JsonParseException) {
                        networkRequest.errorListener.onErrorResponse(VolleyError(e))
                        return
                    }
                    networkRequest.listener.onResponse(json)
                }
            }
        })
    }

    companion object {
        const val TAG = "BasicNetworkManager"
    }
}
