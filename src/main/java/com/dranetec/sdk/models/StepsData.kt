package com.dranetec.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Steps counted by the pedometer over timeDelta.
 */
data class StepsData(@SerializedName("number_of_steps") val numberOfSteps: Long,
                     @SerializedName("time_delta") val timeDelta: Long)
