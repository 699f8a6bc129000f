package com.dranetec.sdk.networking

/**
 * No token: invalid account or refused authentication.
 */
internal object AuthFailure : AuthenticationResult()
