/*
 * Two-valued enum saying whether locations are being collected or not.
 */
package com.dranetec.sdk.models

enum class CollectingLocations {
    COLLECTING_LOCATIONS,
    NOT_COLLECTING_LOCATIONS
}
