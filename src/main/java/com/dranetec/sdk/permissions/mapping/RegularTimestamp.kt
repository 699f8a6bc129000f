/*
 * TimestampType wrapping a Time; equality and hashing compare that value.
 */
package com.dranetec.sdk.permissions.mapping

import com.dranetec.sdk.utils.Time

data class RegularTimestamp(val timestamp: Time) : TimestampType()
