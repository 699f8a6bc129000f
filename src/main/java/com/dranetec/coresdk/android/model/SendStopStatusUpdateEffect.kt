/*
 * Effect holding a Long date; same shape as the start variant but a distinct type.
 */
package com.dranetec.coresdk.android.model

data class SendStopStatusUpdateEffect(val date: Long) : Effect()
