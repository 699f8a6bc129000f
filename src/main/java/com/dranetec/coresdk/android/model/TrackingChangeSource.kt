/*
 * Lists three origins of a tracking change, used by the tracking effects.
 */
package com.dranetec.coresdk.android.model

enum class TrackingChangeSource {
    SDK,
    PUSH,
    SETTINGS
}
