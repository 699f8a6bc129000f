/*
 * Effect wrapping a Timer like SetTimerEffect, but a distinct class, so type checks tell them
 * apart.
 */
package com.dranetec.coresdk.android.model

data class SetTimerOverdriveEffect(val timer: Timer) : Effect()
