package com.dranetec.sdk.pipelines

/**
 * Service Firebase registration token update
 */
object ServiceTokenUpdate : FirebaseTokenSource()
