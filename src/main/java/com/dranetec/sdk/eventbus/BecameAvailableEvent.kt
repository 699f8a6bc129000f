/*
 * A singleton message that signals availability has been gained; its event type is
 * "BecameAvailableEvent".
 */
package com.dranetec.sdk.eventbus

internal object BecameAvailableEvent : AvailabilityChangeEvent("BecameAvailableEvent")
