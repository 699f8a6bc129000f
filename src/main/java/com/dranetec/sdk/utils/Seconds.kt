/*
 * Holds a whole number of seconds and precomputes the matching Milliseconds by multiplying by
 * 1000.
 */
package com.dranetec.sdk.utils

data class Seconds(val value: Long) {
    constructor(value: Int) : this(value.toLong())

    val milliseconds = Milliseconds(value * 1000)
}
