/*
 * Effect holding a Long date plus the source and type of a tracking change.
 */
package com.dranetec.coresdk.android.model

data class StartTrackingWithResumptionEffect(
    val date: Long,
    val trackingChangeSource: TrackingChangeSource,
    val trackingChangeType: TrackingChangeType
) : Effect()
