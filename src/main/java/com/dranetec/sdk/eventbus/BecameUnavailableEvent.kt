/*
 * A singleton message that signals availability has been lost; its event type is
 * "BecameUnavailableEvent".
 */
package com.dranetec.sdk.eventbus

internal object BecameUnavailableEvent : AvailabilityChangeEvent("BecameUnavailableEvent")
