package com.dranetec.sdk.persistence

/**
 * Persistent settings of the SDK, read with a default for keys never written.
 */
interface DataStore {
    fun getString(key: String, defaultValue: String?): String?

    fun putString(key: String, value: String?)

    fun getInt(key: String, defaultValue: Int): Int

    fun putInt(key: String, value: Int)

    fun getLong(key: String, defaultValue: Long): Long

    fun putLong(key: String, value: Long)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)

    suspend fun delete(keys: Collection<String>)
}
