/*
 * Failed push-token outcome, carrying the exception that was raised.
 */
package com.dranetec.sdk.pipelines

internal data class PushTokenError(val exception: Exception) : PushTokenResult()
