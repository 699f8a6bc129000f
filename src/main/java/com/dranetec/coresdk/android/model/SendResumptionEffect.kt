/*
 * Effect carrying a Long date; data class equality compares that number.
 */
package com.dranetec.coresdk.android.model

data class SendResumptionEffect(val date: Long) : Effect()
