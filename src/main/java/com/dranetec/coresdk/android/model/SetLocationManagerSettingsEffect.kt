/*
 * Effect carrying one unsigned integer value; UInt keeps it non-negative.
 */
package com.dranetec.coresdk.android.model

data class SetLocationManagerSettingsEffect(val value: UInt) : Effect()
