/*
 * Effect carrying an unsigned detection interval; UInt rules out negative values.
 */
package com.dranetec.coresdk.android.model

data class RequestActivityUpdatesEffect(val detectionInterval: UInt) : Effect()
