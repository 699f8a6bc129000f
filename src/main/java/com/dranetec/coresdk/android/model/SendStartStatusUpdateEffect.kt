/*
 * Effect holding a Long date, compared by value like the other date effects.
 */
package com.dranetec.coresdk.android.model

data class SendStartStatusUpdateEffect(val date: Long) : Effect()
