/*
 * Keeps the latest SDK config JSON under one fixed key, wrapped with the URL it was added for, and
 * rebuilds HTConfig objects from it. addConfig builds its HTConfig straight from the given JSON,
 * so the returned value does not depend on the write handed to Util.launchInBackground.
 * configForId reads the stored wrapper back through loadConfig and falls back to an empty default.
 */
package com.dranetec.sdk.repositories

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranetec.sdk.config.HTConfig
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SyncConfig
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.persistence.DataStore
import com.dranetec.sdk.utils.Util

/**
 * ConfigRepository persists the latest SDK config and loads it back by the id it was stored with.
 */

class ConfigRepository(private val dataStore: DataStore, private val gson: Gson) {
    companion object {
        private const val TAG = "ConfigRepository"
        /**
         * Only one key is used, so each stored config replaces the previous one, whatever its URL.
         */
        private const val CONFIG_KEY = "com.dranetec.sdk.repositories.ConfigRepository.sdkconfig"
    }

    fun addConfig(
        configUrl: String,
        sdkConfig: JsonObject,
        oldConfig: HTConfig?
    ): HTConfig {
        // The same JSON text is parsed twice, once into SyncConfig and once into LocationConfig,
        // and each type reads its own fields from the same object.
        val configAsString = sdkConfig.toString()
        HTLogger.v(TAG, "Adding config $configUrl as $sdkConfig")

        Util.launchInBackground {
            dataStore.putString(
                CONFIG_KEY,
                gson.toJson(ConfigRepositoryWrapper(configUrl, configAsString))
            )
        }

        val syncConfig = gson.fromJson(
            configAsString,
            SyncConfig::class.java
        )
        val locationConfig = gson.fromJson(
            configAsString,
            LocationConfig::class.java
        )
        // When an old config exists, its baseApiUrl carries over; otherwise the three-argument
        // HTConfig constructor is used.
        val resultConfig =
            if (oldConfig != null) HTConfig(
                sdkConfig,
                locationConfig,
                syncConfig,
                oldConfig.baseApiUrl
            )
            else null

        return resultConfig ?: HTConfig(sdkConfig, locationConfig, syncConfig)
    }

    /**
     * Returns the default empty-JSON config when nothing is stored, when the id does not match, or
     * when reading fails.
     */
    fun configForId(id: String?): HTConfig = loadConfig(id) ?: defaultConfig()

    private fun loadConfig(id: String? = null): HTConfig? {
        // runCatching turns any storage or parsing exception into null, so a corrupt entry yields
        // the default config.
        return runCatching {
            dataStore.getString(CONFIG_KEY, null)?.let {
                val wrapper = gson.fromJson(
                    it,
                    ConfigRepositoryWrapper::class.java
                )
                // A null id accepts whatever entry is stored. A non-null id must equal the stored
                // configUrl exactly: with "a" stored, id "b" gives null.
                if (id != null) {
                    if (wrapper.id == id) {
                        val actualConfig = gson.fromJson(
                            wrapper.value, JsonObject::class.java
                        )
                        val syncConfig = gson.fromJson(
                            wrapper.value,
                            SyncConfig::class.java
                        )
                        val locationConfig = gson.fromJson(
                            wrapper.value,
                            LocationConfig::class.java
                        )
                        // This return leaves loadConfig itself through the inlined let and
                        // runCatching, so the trailing null is skipped.
                        return HTConfig(
                            actualConfig,
                            locationConfig,
                            syncConfig
                        )
                    }
                } else {
                    val actualConfig = gson.fromJson(
                        wrapper.value, JsonObject::class.java
                    )
                    val syncConfig = gson.fromJson(
                        wrapper.value,
                        SyncConfig::class.java
                    )
                    val locationConfig = gson.fromJson(
                        wrapper.value,
                        LocationConfig::class.java
                    )
                    return HTConfig(
                        actualConfig, locationConfig, syncConfig
                    )
                }
            }
            // Reached when nothing is stored or when the id differs.
            null
        }.getOrNull()
    }

    private fun defaultConfig(): HTConfig =
        HTConfig(
            JsonObject(), LocationConfig(), SyncConfig()
        )

    /**
     * id holds the configUrl passed to addConfig, and value holds the raw JSON text.
     */
    data class ConfigRepositoryWrapper(val id: String, val value: String)
}
