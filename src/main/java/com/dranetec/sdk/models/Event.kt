package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * One event for the events API; type is "location", "activity" or "health" and decides the class
 * of data.
 */
data class Event(
    val id: String,
    @SerializedName("recorded_at") val recordedAt: String,
    val type: String,
    val data: EventData
)
