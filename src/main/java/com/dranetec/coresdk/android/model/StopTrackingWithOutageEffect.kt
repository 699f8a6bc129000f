/*
 * Effect with the same three fields as StartTrackingWithResumptionEffect, but as a distinct type.
 */
package com.dranetec.coresdk.android.model

data class StopTrackingWithOutageEffect(
    val date: Long,
    val trackingChangeSource: TrackingChangeSource,
    val trackingChangeType: TrackingChangeType,
) : Effect()
