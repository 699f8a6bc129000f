/*
 * Effect holding a List of Location; equality compares the lists element by element.
 */
package com.dranetec.coresdk.android.model

data class SendLocationsEffect(val locations: List<Location>) : Effect()
