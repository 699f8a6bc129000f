/*
 * Effect wrapping one Outage; two instances match when their outages are equal.
 */
package com.dranetec.coresdk.android.model

data class SendOutageEffect(val outage: Outage) : Effect()
