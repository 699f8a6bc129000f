/*
 * Holds a remote availability flag and its recorded time, read by Gson.
 */
package com.dranetec.sdk

import com.google.gson.annotations.SerializedName

data class AvailabilityCommand(
    val status: Boolean?,
    @SerializedName("recorded_at") val recordedAt: String?
)
