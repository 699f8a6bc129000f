/*
 * Tells whether a tracking change concerns tracking itself or availability.
 */
package com.dranetec.coresdk.android.model

enum class TrackingChangeType {
    TRACKING, AVAILABILITY
}
