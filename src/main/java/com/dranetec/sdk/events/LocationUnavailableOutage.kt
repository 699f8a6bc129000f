/*
 * An outage marker for an unavailable location; it holds nothing but its recorded time.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

class LocationUnavailableOutage(recordedAt: Time) : OutageEvent(recordedAt)
