package com.dranetec.sdk.models.extensions

import com.dranetec.coresdk.android.model.AvailabilityRegistration
import com.dranetec.coresdk.android.model.TrackingRegistration
import com.dranetec.sdk.utils.Time
import kotlinx.coroutines.flow.StateFlow

/**
 * Falls back to defaultValue only when the current value is null.
 */
fun <T> StateFlow<T?>.getValueOrDefault(defaultValue: T): T {
    return this.value ?: defaultValue
}

/**
 * The flow's type is non-null, so the fallback (not registered, at time zero) applies only if a
 * null value still gets through.
 */
fun StateFlow<TrackingRegistration>.getValueOrDefault(): TrackingRegistration {
    return this.value ?: TrackingRegistration(false, Time.zero().timestamp)
}

// Same JVM name as the overload above; the two differ only by their return types.
fun StateFlow<AvailabilityRegistration>.getValueOrDefault(): AvailabilityRegistration {
    return this.value ?: AvailabilityRegistration(false, Time.zero().timestamp)
}
