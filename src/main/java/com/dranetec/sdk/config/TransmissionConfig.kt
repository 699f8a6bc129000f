/*
 * Holds two non-null URL strings, one for events and one for geotags.
 */
package com.dranetec.sdk.config

data class TransmissionConfig(
    val eventApiUrl: String,
    val geotagApiUrl: String
)
