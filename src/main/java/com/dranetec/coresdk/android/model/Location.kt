package com.dranetec.coresdk.android.model

/**
 * Private constructor: only code inside this class can call it directly. Unsigned fields cannot
 * hold negatives.
 */
data class Location private constructor(
    val latitude: Int,
    val longitude: Int,
    val recordedAt: Long,
    val osRecordedAt: Long,
    val accuracy: UInt,
    val altitude: Int,
    val bearing: UShort,
    val speed: UShort,
    val batteryPercent: UShort,
    val batteryStatus: String,
    val isFromMockProvider: Boolean,
    val steps: UInt,
) {
}
