/*
 * Tracks the activity types currently entered and returns the type of the greatest Element in a
 * TreeSet after each enter or exit. unknown is seeded, so until any onEnter the answer is unknown.
 */
package com.dranetec.sdk.service.activity

import com.dranetec.sdk.models.ActivityType
import java.util.TreeSet

internal class TransitionsToStateMapper {

    private val activities = TreeSet(listOf(toElement(ActivityType.unknown)))

    fun onEnter(activityType: ActivityType): ActivityType {
        // TreeSet does not add an element that compares equal to one already present, so repeated
        // enters of one type are undone by a single exit.
        activities.add(toElement(activityType))
        return activities.last().activityType
    }

    fun onExit(activityType: ActivityType): ActivityType {
        activities.remove(toElement(activityType))
        return activities.last().activityType
    }

    private fun toElement(activityType: ActivityType): Element {
        return when (activityType) {
            ActivityType.drive -> Element(ActivityType.drive, 25)
            ActivityType.cycle -> Element(ActivityType.cycle, 20)
            ActivityType.stop -> Element(ActivityType.stop, 15)
            ActivityType.walk -> Element(ActivityType.walk, 10)
            ActivityType.run -> Element(ActivityType.run, 5)
            ActivityType.unknown -> Element(ActivityType.unknown, 0)
        }
    }
}
