/*
 * Registers the device's collected data with an endpoint taken from the live config, and suspends
 * the caller until the network request answers. The device data is gathered once, at construction.
 * register compares its hash with the version stored in AccountRepository and skips the request
 * when they match. A success stores the new hash, so later calls send nothing until the data
 * changes; a failure leaves the stored version as it was.
 */
package com.dranetec.sdk.pipelines

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.models.DeviceInfo
import com.dranetec.sdk.networking.AuthorizedNetworkManager
import com.dranetec.sdk.networking.RequestConfig
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.OsApis

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.StateFlow

internal class DeviceRegistrationStep(
    context: Context,
    private val networkManager: AuthorizedNetworkManager,
    sdkState: SdkServiceState,
    private val config: StateFlow<HTConfig>,
    private val accountRepository: AccountRepository,
    osFrameworkApi: OsApis
) {

    /**
     * Captured once per instance, so register reports the data as it was when this step was built,
     * not when register runs.
     */
    private val deviceInfo: DeviceInfo =
        DeviceInfo.getDeviceData(context, sdkState, osFrameworkApi, accountRepository)

    /**
     * Each branch below resumes the continuation once: the skip path, the null-request path, and
     * one of the two listeners. suspendCoroutine throws IllegalStateException on a second resume,
     * and a path that never resumed would leave the caller suspended for good.
     */
    suspend fun register(): RegistrationResult = suspendCoroutine { cont ->

        val deviceInfoUrlBase =
            config.value.deviceInfoUrlBase

        HtLog.d("init device registration on url $deviceInfoUrlBase", Tags(javaClass))
        HtLog.v(mapOf("device info" to deviceInfo), Tags(javaClass).add(Tag.json).add(Tag.registration))

        // Skip the request when the device data hasn't changed since the last registration
        if (deviceInfo.hashCode() == accountRepository.deviceDataVersion) {
            HtLog.v("already registered (no changes in device data)", Tags(javaClass))
            cont.resume(RegistredSuccessfully)
        } else {
            val request = RequestConfig.createRegisterDeviceRequest(
                TAG,
                deviceInfoUrlBase,
                accountRepository.deviceId,
                deviceInfo,
                object : Response.Listener<JsonObject> {
                    override fun onResponse(response: JsonObject) {
                        HtLog.d("device registered successfully", Tags(this@DeviceRegistrationStep.javaClass))
                        // The hash is recorded only after the server accepts the data, so a failed
                        // request is sent again on the next run.
                        accountRepository.deviceDataVersion = deviceInfo.hashCode()
                        cont.resume(RegistredSuccessfully)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        HtLog.e(
                            "device registration failed: $error",
                            Tags(this@DeviceRegistrationStep.javaClass).add(Tag.registration)
                        )
                        // Failures come back as a value rather than being thrown, so the caller
                        // decides whether a registration failure matters.
                        cont.resume(RegistrationError(error))
                    }
                }
            )
            // A request that could not be built is reported as a RegistrationError, so the
            // coroutine does not stay suspended with nothing sent.
            if (request == null) {
                cont.resume(RegistrationError(IllegalStateException("Can't create registration request")))
            } else {
                networkManager.execute(request)
            }
        }
    }

    companion object {
        private const val TAG = "DeviceRegistrationStep"
    }

}
