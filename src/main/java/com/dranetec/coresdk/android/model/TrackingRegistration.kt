/*
 * Records a tracking flag with a Long date; equality compares both fields.
 */
package com.dranetec.coresdk.android.model

data class TrackingRegistration(val tracking: Boolean, val date: Long)
