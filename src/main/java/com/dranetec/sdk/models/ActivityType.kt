package com.dranetec.sdk.models

/**
 * Activity states; LocationConfig picks the tracking interval for each.
 */
enum class ActivityType {
    stop, walk, run, cycle, drive, unknown
}
