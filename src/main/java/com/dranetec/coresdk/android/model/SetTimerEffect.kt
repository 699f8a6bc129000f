/*
 * Effect wrapping a Timer; equality and hashCode derive from that Timer.
 */
package com.dranetec.coresdk.android.model

data class SetTimerEffect(val timer: Timer) : Effect()
