/*
 * An outage marker for a mocked location; it is mapped to a "location.mocked" health record.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.utils.Time

class LocationMockedOutage(recordedAt: Time) : OutageEvent(recordedAt)
