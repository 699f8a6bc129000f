/*
 * Turns the sealed Event hierarchy into legacy models.Event records. Each record gets a fresh UUID
 * from the injected StaticUtilsAdapter, the event's recordedAt in ISO 8601 form, a category string
 * and a payload for that category. Outages and resumptions become "health" records holding
 * HealthData pairs, activities become "activity" records, and locations become "location" records.
 * Mapping the same event twice gives two different ids.
 */
package com.dranetec.sdk.events

import com.dranetec.sdk.models.ActivityData
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.models.StepsData
import com.dranetec.sdk.models.toCoreSdkLocationData
import com.dranetec.sdk.utils.StaticUtilsAdapter

internal class LegacyEventsMapper(
        private val staticUtilsAdapter: StaticUtilsAdapter
) {

    fun map(event: Event): com.dranetec.sdk.models.Event {
        // This when is an exhaustive expression over the sealed Event tree, so adding a new
        // subclass stops compilation until it has a branch here.
        return when (event) {
            is LocationUnavailableOutage -> com.dranetec.sdk.models.Event(
                    staticUtilsAdapter.generateUuid(),
                    event.recordedAt.iso8601,
                    "health",
                    HealthData("outage.software", "location.unavailable")
            )
            is LocationMockedOutage -> com.dranetec.sdk.models.Event(
                    staticUtilsAdapter.generateUuid(),
                    event.recordedAt.iso8601,
                    "health",
                    HealthData("outage.software", "location.mocked")
            )
            is LocationUnavailableResumption -> com.dranetec.sdk.models.Event(
                    staticUtilsAdapter.generateUuid(),
                    event.recordedAt.iso8601,
                    "health",
                    HealthData("resumption.software", "location.available")
            )
            is ActivityEvent -> com.dranetec.sdk.models.Event(
                    staticUtilsAdapter.generateUuid(),
                    event.recordedAt.iso8601,
                    "activity",
                    ActivityData(
                            event.activity.value,
                            event.activity.pedometer?.let {
                                // StepsData is built only when the activity has a pedometer
                                // reading, with the step count and time delta widened to Long;
                                // without a reading, ActivityData gets null steps.
                                StepsData(
                                        it.numberOfSteps.toLong(),
                                        it.timeDelta.toLong()
                                )
                            }
                    )
            )
            is LocationEvent -> com.dranetec.sdk.models.Event(
                    staticUtilsAdapter.generateUuid(),
                    event.recordedAt.iso8601,
                    "location",
                    event.location.toCoreSdkLocationData()
            )
        }
    }
}
