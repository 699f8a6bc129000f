/*
 * Effect wrapping one Activity value; equality and hashCode follow that field.
 */
package com.dranetec.coresdk.android.model

data class SendActivityEffect(val activity: Activity) : Effect()
