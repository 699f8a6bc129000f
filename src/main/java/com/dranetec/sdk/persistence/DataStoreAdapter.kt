/*
 * Adapts KeyValueStorage to DataStore. Reads pass straight through with their defaults, and each
 * put calls the matching typed put and drops the Boolean that tells whether the value was written.
 */
package com.dranetec.sdk.persistence

import android.content.Context

/**
 * Serves the DataStore calls from a KeyValueStorage.
 */
class DataStoreAdapter(private val storage: KeyValueStorage) : DataStore {

    override fun getString(key: String, defaultValue: String?) = storage.getString(key, defaultValue)

    override fun putString(key: String, value: String?) {
        storage.put(key, value)
    }

    override fun getInt(key: String, defaultValue: Int) = storage.getInt(key, defaultValue)

    override fun putInt(key: String, value: Int) {
        storage.put(key, value)
    }

    override fun getLong(key: String, defaultValue: Long) = storage.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        storage.put(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean) = storage.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        storage.put(key, value)
    }

    /**
     * Suspends for as long as the storage's own delete does.
     */
    override suspend fun delete(keys: Collection<String>) = storage.delete(keys)

    companion object {
        // Builds a new adapter over a new Sqlite3DataStorage on each call.
        @JvmStatic
        fun getSqliteBasedDataStore(context: Context): DataStore =
            DataStoreAdapter(Sqlite3DataStorage(context))
    }
}
