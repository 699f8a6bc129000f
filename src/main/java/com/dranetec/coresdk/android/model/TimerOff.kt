/*
 * Timer state with no data; as an object, every reference is one instance.
 */
package com.dranetec.coresdk.android.model

object TimerOff : Timer()
