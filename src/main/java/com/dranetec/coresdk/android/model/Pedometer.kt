/*
 * Pairs an unsigned step count with an unsigned time delta as one immutable value.
 */
package com.dranetec.coresdk.android.model

data class Pedometer(
    val numberOfSteps: UInt,
    val timeDelta: UInt,
)
