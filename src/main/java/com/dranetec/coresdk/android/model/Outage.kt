/*
 * A closed set of two outage kinds, MOCKED and LOCATION.
 */
package com.dranetec.coresdk.android.model

enum class Outage {
    MOCKED,
    LOCATION
}
