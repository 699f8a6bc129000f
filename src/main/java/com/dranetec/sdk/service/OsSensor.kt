package com.dranetec.sdk.service

/**
 * A sensor of the OS: a single reading on demand, or updates at an interval until unsubscribed.
 */
interface OsSensor<T> {
    suspend fun get(): T
    fun subscribe(interval: Int, block: (T) -> Unit)
    fun unsubscribe()
}
