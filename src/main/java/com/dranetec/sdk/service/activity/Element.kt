package com.dranetec.sdk.service.activity

import com.dranetec.sdk.models.ActivityType

/**
 * An activity with its priority; elements are ordered, and equal, by priority alone.
 */
internal data class Element(val activityType: ActivityType, val priority: Int) : Comparable<Element> {
    override fun compareTo(other: Element): Int = priority.compareTo(other.priority)
}
