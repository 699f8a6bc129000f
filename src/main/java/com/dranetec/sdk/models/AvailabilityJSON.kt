/*
 * Wraps a single availability status under the "availability" JSON key.
 */
package com.dranetec.sdk.models

data class AvailabilityJSON (val availability: AvailabilityStatusJSON)
