/*
 * Declares the persisted account fields that AccountRepository reads at construction and writes
 * back; name, metadata and push token change only through save methods.
 */
package com.dranetec.sdk.repositories

internal interface AccountStorage {
    var publishableKey: String?

    var deviceId: String?

    var authToken: String?

    val name: String?

    val metaData: String?

    var isValid: Boolean

    val pushToken: String?

    var pushTokenError: String?

    var deviceDataVersion: Int

    fun savePushToken(newToken: String?)

    fun saveName(name: String?)

    fun saveMetaData(metaData: String?)
}
