/*
 * Event payload pairing an activity type, serialized as "value", with optional pedometer data.
 */
package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

data class ActivityData(@SerializedName("value") val activityType: String,
                        @SerializedName("pedometer") val pedometer: StepsData?) : EventData
