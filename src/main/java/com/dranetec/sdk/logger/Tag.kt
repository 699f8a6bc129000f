/*
 * A fixed set of tag names that callers collect into Tags for log lines; logException always adds
 * json to mark structured output.
 */
package com.dranetec.sdk.logger

internal enum class Tag {
    events, sync, json, database, sdkApi, geotag, core, ase, push, registration
}
