/*
 * Wraps a minute count as a Long; the Int constructor widens it.
 */
package com.dranetec.sdk.utils

data class Minutes(val value: Long) {
    constructor(value: Int) : this(value.toLong())
}
