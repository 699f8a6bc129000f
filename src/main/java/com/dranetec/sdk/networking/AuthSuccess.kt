package com.dranetec.sdk.networking

/**
 * Token to send as the Bearer authorization.
 */
internal data class AuthSuccess(val authToken: String) : AuthenticationResult()
