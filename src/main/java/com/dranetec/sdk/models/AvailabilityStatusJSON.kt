/*
 * Holds an availability flag and its timestamp, serialized as "recorded_at".
 */
package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

data class AvailabilityStatusJSON (val status: Boolean,
                                   @SerializedName("recorded_at") val recordedAt: String)
