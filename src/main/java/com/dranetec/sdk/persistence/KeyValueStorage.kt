/*
 * Storage contract behind DataStoreAdapter: typed getters fall back to the given default, typed
 * puts return whether the value was written, and delete suspends while removing a batch of keys.
 */
package com.dranetec.sdk.persistence

/**
 * Typed key-value storage; each put reports whether the value was written.
 */
interface KeyValueStorage {
    fun getString(key: String, defaultValue: String?): String?

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String, defValue: Long): Long

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun put(key: String, value: String?): Boolean

    fun put(key: String, value: Int): Boolean

    fun put(key: String, value: Long): Boolean

    fun put(key: String, value: Boolean): Boolean

    suspend fun delete(keys: Collection<String>)
}
