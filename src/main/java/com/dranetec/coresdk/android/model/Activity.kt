/*
 * Holds an activity value, its recording time and an optional pedometer reading.
 */
package com.dranetec.coresdk.android.model

data class Activity(
    val value: String,
    val recordedAt: Long,
    val pedometer: Pedometer?
)
