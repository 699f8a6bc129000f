package com.dranetec.sdk.networking

/**
 * Sends a request; its outcome reaches the request's own listeners.
 */
interface NetworkManager {
    fun execute(networkRequest: RequestConfig)
}
