package com.dranetec.sdk.networking

import android.content.Context
import android.os.Build
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.utils.Injector
import com.dranetec.sdk.utils.Time
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

/**
 * Sends JSON requests through one lazily created Volley queue; every request body is
 * gzip-compressed.
 */
internal class HTTPClient(private val context: Context) {

    companion object {
        /**
         * With backoff multiplier 1.0 Volley doubles the timeout per retry: 30 s, 60 s, 120 s, 240
         * s over four attempts.
         */
        private const val TIMEOUT_MILLISECONDS = 1000 * 30  //request volley timeout
        private const val MAX_RETRIES = 3                   // max number of times to retry request
        private const val TAG = "HTTPClient"
    }

    private val requestQueue: RequestQueue by lazy { createRequestQueue() }

    private fun createRequestQueue(): RequestQueue = Volley.newRequestQueue(context)

    /**
     * Execute the request
     * Can be a GET or a POST request
     */
    fun executeHttpRequest(
        networkRequest: RequestConfig,
        requestMethod: Int
    ) {


        // A requestMethod of 7 goes out as PUT plus an X-HTTP-Method-Override: PATCH header; other
        // values pass through unchanged.
        var internalRequestMethod = requestMethod
        //If API is that of patch, then add a header and override methods else use standard approach
        if (requestMethod == com.android.volley.Request.Method.PATCH) {
            // additionalHeaders must be non-null here and below or this throws; the override is
            // written into the caller's own map.
            val headers = networkRequest.additionalHeaders!!
            headers["X-HTTP-Method-Override"] = "PATCH"
            internalRequestMethod = com.android.volley.Request.Method.PUT
        }


        //build the request we want to execute
        val request = Request(
            requestMethod = internalRequestMethod,
            url = networkRequest.url,
            context = context,
            listener = networkRequest.listener,
            errorListener = networkRequest.errorListener,
            requestBody = networkRequest.requestBody.toString(),
            additionalHeaders = networkRequest.additionalHeaders!!
        )

        //set the tag
        request.tag = networkRequest.tag

        // SETTING TIMEOUT FOR SLOW NETWORK.
        request.retryPolicy = DefaultRetryPolicy(TIMEOUT_MILLISECONDS, MAX_RETRIES, 1.0f)

        //Set cache preferences
        request.setShouldCache(false)

        //Execute HTTP request
        requestQueue.add(request)
    }

    /**
     * Custom class to build [Request]
     * Takes in attributes from [RequestConfig] and provide overrides as needed
     */
    class Request(
        requestMethod: Int,
        url: String?,
        context: Context,
        private val listener: Response.Listener<JsonObject>,
        errorListener: Response.ErrorListener?,
        requestBody: String,
        private val additionalHeaders: HashMap<String, String>
    ) :
        JsonRequest<JsonObject>(requestMethod, url, requestBody, listener, errorListener) {

        private val mGson: Gson = Injector.gson

        private val packageName: String = context.packageName
        private val mRequestBody = requestBody

        /**
         * Any failure while compressing sends an empty body instead of letting the exception reach
         * Volley.
         */
        override fun getBody(): ByteArray {
            //Serializing the request body to get gzipped Byte array
            try {
                return compressData(mRequestBody)
            } catch (e: Throwable) {
                HTLogger.e(TAG, "Exception occurred while serializing request body: $e")
            }
            return ByteArray(0)
        }

        override fun getBodyContentType(): String {
            return "application/json; charset=utf-8"
        }

        /**
         * Built fresh on every call, so Device-Time is read when Volley asks; additionalHeaders go
         * in last and replace defaults with the same key.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headersMap = HashMap<String, String>()
            headersMap["User-Agent"] =
                "DraneTec Android 6.3.0 (Android " + Build.VERSION.RELEASE + ")"
            headersMap["Device-Time"] = Time.now().iso8601
            headersMap["App-ID"] = packageName
            headersMap["timezone"] = TimeZone.getDefault().id
            // Matches getBody, which gzips the payload.
            headersMap["Content-Encoding"] = "gzip"

            // If any additional headers are needed for the request then they should be added here
            headersMap.putAll(additionalHeaders)

            return headersMap
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JsonObject> {
            // A bad charset name or malformed JSON becomes a ParseError for the error listener;
            // other exceptions are not caught here.
            return try {
                // Charset comes from the Content-Type header, falling back to Volley's default
                // when none is given.
                val jsonString = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                )

                // An empty body, such as a 204's, parses to null and is delivered as an empty
                // object.
                val jsonObject = mGson.fromJson(jsonString, JsonObject::class.java) ?: JsonObject()
                Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response))

            } catch (e: IllegalArgumentException) {
                HTLogger.e(TAG, "parseNetworkResponse: ", e)
                Response.error(ParseError(response))

            } catch (e: JsonSyntaxException) {
                HTLogger.e(TAG, "parseNetworkResponse: ", e)
                Response.error(ParseError(response))
            }
        }

        override fun deliverResponse(response: JsonObject) {
            listener.onResponse(response)
        }

        private fun compressData(data: String): ByteArray {
            val bos = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(bos)
            gzip.write(data.toByteArray(StandardCharsets.UTF_8))
            // close() must come before toByteArray(): it writes the final deflate block and gzip
            // trailer.
            gzip.close()
            return bos.toByteArray()
        }
    }
}
