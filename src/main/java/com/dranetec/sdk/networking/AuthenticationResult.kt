package com.dranetec.sdk.networking

/**
 * Outcome of the auth token lookup.
 */
internal sealed class AuthenticationResult
