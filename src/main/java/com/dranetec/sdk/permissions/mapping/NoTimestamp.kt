/*
 * TimestampType singleton that holds no Time, unlike the data-class variants.
 */
package com.dranetec.sdk.permissions.mapping

object NoTimestamp : TimestampType()
