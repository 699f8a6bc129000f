/*
 * Root of the closed event hierarchy; every event carries the Time at which it was recorded.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

sealed class Event(val recordedAt: Time)
