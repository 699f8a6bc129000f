package com.dranetec.sdk.pipelines

/**
 * Outcome of a push token retrieval: PushTokenSuccess or PushTokenError.
 */
internal sealed class PushTokenResult
