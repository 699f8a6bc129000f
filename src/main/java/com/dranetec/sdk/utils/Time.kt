/*
 * Pairs a UTC ISO 8601 string with its epoch-millisecond timestamp, and orders instances by
 * timestamp alone. The companion builds instances from strings, from timestamps or from the clock,
 * all through one shared SimpleDateFormat.
 */
package com.dranetec.sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Time(val iso8601: String, val timestamp: Long) : Comparable<Time> {

    /**
     * Ordering ignores iso8601. Two values with equal timestamps but different strings compare as
     * equal, yet equals() on the data class returns false because it checks both fields.
     */
    override fun compareTo(other: Time): Int {
        return this.timestamp.compareTo(other.timestamp)
    }

    companion object {

        private val dateFormat: SimpleDateFormat

        init {
            dateFormat = SimpleDateFormat(ISO_8601_FORMAT, Locale.UK) // just to be locale agnostic
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        private const val ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        /**
         * Null or unparseable input gives null. The original string is kept as iso8601.
         * Synchronized, like fromTimestamp, because the shared SimpleDateFormat is not thread-safe.
         */
        @Synchronized
        fun fromString(s: String?): Time? {
            return try {
                val date: Date? = dateFormat.parse(s)
                date?.let { Time(s ?: "", it.time) }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Falls back to the current time when the string is null or does not parse.
         */
        fun fromStringOrNow(s: String?): Time {
            return fromString(s) ?: now()
        }

        @Synchronized
        fun fromTimestamp(timestamp: Long): Time {
            return Time(dateFormat.format(Date(timestamp)), timestamp)
        }

        fun now(): Time {
            return fromTimestamp(System.currentTimeMillis())
        }

        /**
         * Timestamp 0, the Unix epoch, formatted in UTC.
         */
        fun zero(): Time = fromTimestamp(0)
    }

}
