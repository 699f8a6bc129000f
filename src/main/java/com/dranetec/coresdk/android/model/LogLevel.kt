/*
 * Gives each log level a fixed integer, rising by one from Trace at 0 to Critical at 6.
 */
package com.dranetec.coresdk.android.model

enum class LogLevel(
    val value: Int
) {
    Trace(0),
    Debug(1),
    Info(2),
    Notice(3),
    Warning(4),
    Error(5),
    Critical(6)
}
