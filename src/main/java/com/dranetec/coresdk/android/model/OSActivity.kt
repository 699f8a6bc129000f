/*
 * Holds one timestamped set of confidence scores as an immutable value, with one integer per kind
 * of motion.
 */
package com.dranetec.coresdk.android.model

data class OSActivity(
    val time: Long,
    val inVehicleConfidence: Int,
    val onBicycleConfidence: Int,
    val onFootConfidence: Int,
    val runningConfidence: Int,
    val stillConfidence: Int,
    val tiltingConfidence: Int,
    val unknownConfidence: Int,
    val walkingConfidence: Int
)
