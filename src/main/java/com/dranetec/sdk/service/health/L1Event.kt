/*
 * Serializable description of a health event: start trigger, event name, hint and optional time.
 */
package com.dranetec.sdk.service.health

import com.dranetec.sdk.utils.Time
import java.io.Serializable

data class L1Event(
    val startTriggerSource: StartTrigger,
    val eventName: String,
    val hint: String,
    val timestamp: Time? = null
) : Serializable
