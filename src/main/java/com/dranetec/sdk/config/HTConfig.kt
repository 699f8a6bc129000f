/*
 * Serializable configuration holding the raw JSON and the location and sync settings. Each
 * endpoint default is built from baseApiUrl, so passing only a different base changes all of them.
 */
package com.dranetec.sdk.config

import com.google.gson.JsonObject
import java.io.Serializable
import java.util.Locale

data class HTConfig(
    val json: JsonObject,
    val locationConfig: LocationConfig,
    val syncConfig: SyncConfig,
    val baseApiUrl: String = "https://live-api.tracking-service.example/",
    val authenticationUrl: String = String.format(Locale.US, "%sauthenticate", baseApiUrl),
    val deviceSettingsUrl: String = String.format(Locale.US, "%sdevice-settings", baseApiUrl),
    val deviceInfoUrlBase: String = String.format(Locale.US, "%sdevice-info/", baseApiUrl),
    val transmissionConfig: TransmissionConfig = TransmissionConfig(
        String.format(Locale.US, "%sevents", baseApiUrl),
        String.format(Locale.US, "%scustom-events", baseApiUrl),
    ),
    val maxFetchConfigRetryAttempts: Int = 2
): Serializable {

    companion object {
        const val RETRY_DELAY = 10
    }
}
