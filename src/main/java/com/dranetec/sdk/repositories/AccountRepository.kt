/*
 * Keeps an account's key, device identity, auth token and push token state in memory fields, each
 * seeded from an AccountStorage at construction. Every setter updates its field first and then
 * passes the same value to Util.launchInBackground for persistence, so reads return the new value
 * at once while storage catches up. createAccount resets the device identity when the publishable
 * key changes. Reading the auth token drops it once its JWT has expired.
 */
package com.dranetec.sdk.repositories

import com.dranetec.sdk.pipelines.PushTokenError
import com.dranetec.sdk.pipelines.PushTokenResult
import com.dranetec.sdk.pipelines.PushTokenSuccess
import com.dranetec.sdk.utils.Util

/**
 * Instances are created only through getRepository; the storage passed in is both the starting
 * source and the write target for every field.
 */
internal class AccountRepository private constructor(private val accountStorage: AccountStorage) {

    var publishableKey: String? = accountStorage.publishableKey
        private set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.publishableKey = value
            }
        }

    var deviceId: String? = accountStorage.deviceId
        private set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.deviceId = value
            }
        }

    private var authToken: String? = accountStorage.authToken
        set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.authToken = value
            }
        }

    private var accountValid: Boolean = accountStorage.isValid
        set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.isValid = value
            }
        }

    var deviceName: String? = accountStorage.name
        set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.saveName(value)
            }
        }

    var deviceMetaData: String? = accountStorage.metaData
        set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.saveMetaData(value)
            }
        }

    var pushToken: String? = accountStorage.pushToken
        private set(newToken) {
            field = newToken
            Util.launchInBackground {
                accountStorage.savePushToken(newToken)
            }
        }

    var pushTokenError: String? = accountStorage.pushTokenError
        private set(error) {
            field = error
            Util.launchInBackground {
                accountStorage.pushTokenError = error
            }
        }


    var deviceDataVersion: Int = accountStorage.deviceDataVersion
        set(value) {
            field = value
            Util.launchInBackground {
                accountStorage.deviceDataVersion = value
            }
        }

    /**
     * Trims the key and rejects an empty result with IllegalArgumentException; a trimmed key equal
     * to the current one changes nothing, so " abc " after "abc" keeps the same device id.
     */
    fun createAccount(newKey: String) = apply {
        val sanitizedPk = sanitizePk(newKey)
        require(sanitizedPk.isNotEmpty()) {
            "Can't create an account for the empty pk"
        }
        // A different key gets a fresh uppercase UUID device id, clears the token, name and
        // metadata, and sets deviceDataVersion to -1; the push token fields keep their values.
        if (sanitizedPk != publishableKey) {
            deviceId = generateDeviceId()
            publishableKey = sanitizedPk
            authToken = null
            accountValid = true
            deviceName = null
            deviceMetaData = null
            deviceDataVersion = -1
        }
    }

    fun isAccountValid() = accountValid

    /**
     * Expiry comes from the JWT exp claim in seconds, so exp=100 expires after 100000 ms; a token
     * that can't be parsed never expires and is returned every time.
     */
    fun getLatestAuthToken(): String? {
        val currentToken = authToken
        if (currentToken != null && currentToken.isExpired()) {
            authToken = null
            Util.launchInBackground {
                accountStorage.authToken = null
            }
        }
        return authToken
    }


    fun setLatestAuthToken(value: String?) {
        authToken = value
        Util.launchInBackground {
            accountStorage.authToken = value
        }
    }

    /**
     * A success stores the token and clears any error; an error clears the token and keeps the
     * exception's string form.
     */
    fun updatePushToken(result: PushTokenResult) {
        when (result) {
            is PushTokenSuccess -> {
                pushToken = result.token
                pushTokenError = null
            }
            is PushTokenError -> {
                pushToken = null
                pushTokenError = result.exception.toString()
            }

        }
    }


    companion object {
        fun getRepository(accountStorage: AccountStorage) =
            AccountRepository(accountStorage)
    }
}
