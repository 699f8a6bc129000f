@file:JvmName("AccountRepositoryKt")

package com.dranetec.sdk.repositories

import android.util.Base64
import com.dranetec.sdk.utils.Time
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Locale.ROOT keeps the casing independent of the device locale.
 */
internal fun generateDeviceId() = UUID.randomUUID().toString().uppercase(Locale.ROOT)

/**
 * Surrounding whitespace, as left by a copied key, is not part of it.
 */
internal fun sanitizePk(pk: String) = pk.trim()

/**
 * Strictly after, so the token is still valid at exactly its expiry millisecond.
 */
internal fun String.isExpired(): Boolean =
    Time.now().timestamp > getValidThroughMilliSeconds(this)

// Reads the "exp" claim of the JWT payload, which is base64url encoded; a token that can't be
// parsed never expires.
fun getValidThroughMilliSeconds(jwtTokenString: String): Long =
    runCatching {
        val strings = jwtTokenString.split(".")
        val decodedToString = Base64.decode(strings[1], Base64.URL_SAFE).toString(Charsets.UTF_8)
        val jsonObj = JSONObject(decodedToString)
        val expClaims = jsonObj.getLong("exp")
        // "exp" is in seconds, so 100 becomes 100000 ms.
        TimeUnit.SECONDS.toMillis(expClaims)
    }.getOrDefault(Long.MAX_VALUE)
