/*
 * Timer state carrying an unsigned value, so it can never be negative.
 */
package com.dranetec.coresdk.android.model

data class TimerOn(val value: UInt) : Timer()
