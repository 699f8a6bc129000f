package com.dranetec.sdk.permissions

/**
 * Posted by WhitelistingActivity when it closes; promptShown is false when no prompt was needed.
 */
internal data class WhitelistingFinishedEvent(val promptShown: Boolean)
