package com.dranetec.sdk.pipelines

/**
 * Where a push token came from.
 */
sealed class FirebaseTokenSource
