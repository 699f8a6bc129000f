package com.dranetec.sdk.utils

/**
 * What the SDK reads from the OS about the device and the app's own manifest. Null means the
 * value does not apply on this OS version.
 */
interface OsApis {
    fun getHardwareId(): String?
    fun getRequestedBackgroundLocation(): Boolean?
    fun getForegroundServiceTypeRemoved(): Boolean?
}
