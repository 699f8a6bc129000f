/*
 * Latest-location state that carries no data, shared as one singleton object.
 */
package com.dranetec.sdk.service

object NoData : LatestLocationState()
