/*
 * Sealed parent of the outage events, so the outage kinds form a closed set.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

sealed class OutageEvent(recordedAt: Time) : Event(recordedAt)
