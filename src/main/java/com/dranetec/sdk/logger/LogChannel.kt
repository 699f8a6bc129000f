package com.dranetec.sdk.logger

/**
 * Selects the android.util.Log method HtLog writes with.
 */
enum class LogChannel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
