/*
 * Sealed root of the latest-location states, so a Kotlin when over them can be exhaustive.
 */
package com.dranetec.sdk.service

sealed class LatestLocationState
