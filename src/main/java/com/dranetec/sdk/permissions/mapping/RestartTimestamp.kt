/*
 * TimestampType wrapping a Time; never equal to a RegularTimestamp with the same Time.
 */
package com.dranetec.sdk.permissions.mapping

import com.dranetec.sdk.utils.Time

data class RestartTimestamp(val timestamp: Time) : TimestampType()
