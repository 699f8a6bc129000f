/*
 * Successful push-token outcome, pairing the token with the FirebaseTokenSource that supplied it.
 */
package com.dranetec.sdk.pipelines

internal data class PushTokenSuccess(
    val token: String,
    val source: FirebaseTokenSource
) : PushTokenResult()
