/*
 * Sealed parent of the resumption events; each one carries only a recorded time.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

sealed class ResumptionEvent(recordedAt: Time) : Event(recordedAt)
