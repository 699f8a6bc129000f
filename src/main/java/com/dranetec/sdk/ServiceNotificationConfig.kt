package com.dranetec.sdk

/**
 * Icons and texts of the tracking notification; an icon id of -1 or a null text keeps the SDK's
 * default.
 */
data class ServiceNotificationConfig @JvmOverloads constructor(
    val smallIconResId: Int = -1,
    val bigIconResId: Int = -1,
    val title: String? = null,
    val body: String? = null
)
