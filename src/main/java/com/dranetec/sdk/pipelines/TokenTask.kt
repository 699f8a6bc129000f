package com.dranetec.sdk.pipelines

/**
 * Most preferred FirebaseMessaging.getToken() method
 */
object TokenTask : FirebaseTokenSource()
