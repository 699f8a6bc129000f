/*
 * Wraps a millisecond count as a Long; the Int constructor widens it.
 */
package com.dranetec.sdk.utils

data class Milliseconds(val value: Long) {
    constructor(value: Int) : this(value.toLong())
}
