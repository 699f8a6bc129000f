/*
 * A resumption marker for an unavailable-location outage; it is mapped to a "location.available"
 * health record.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

class LocationUnavailableResumption(recordedAt: Time) : ResumptionEvent(recordedAt)
