/*
 * Names the two channels a remote command can arrive through.
 */
package com.dranetec.sdk

internal enum class RemoteCommandSource {
    PUSH,
    SYNC
}
