/*
 * Sealed, so subclasses such as TimerOff and TimerOn share this package, letting when-expressions
 * be exhaustive.
 */
package com.dranetec.coresdk.android.model

sealed class Timer
