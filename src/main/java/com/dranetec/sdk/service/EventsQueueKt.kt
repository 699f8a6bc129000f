package com.dranetec.sdk.service

import com.dranetec.sdk.models.ActivityData
import com.dranetec.sdk.models.CoreSdkLocationData
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.HealthData

/**
 * The type string decides the cast, so data of another class throws; location coordinates need at
 * least three entries.
 */
internal fun Event.toShortString(): String = when (type) {
    "health" -> (data as HealthData).let { "$recordedAt health: ${it.value} (${it.hint}, ${it.description})" }
    "activity" -> (data as ActivityData).let { "$recordedAt activity: ${it.activityType}" }
    "location" -> (data as CoreSdkLocationData).let { "$recordedAt location: (${it.geoJsonLocation.coordinates[0].toDouble()}, ${it.geoJsonLocation.coordinates[1].toDouble()} / accuracy: ${it.geoJsonLocation.coordinates[2].toDouble()}, mocked: ${it.isFromMockProvider}" }
    else -> "unknown event type"
}
