/*
 * Names the two tracking states a remote command can request.
 */
package com.dranetec.sdk

internal enum class TrackingCommand {
    START, STOP
}
