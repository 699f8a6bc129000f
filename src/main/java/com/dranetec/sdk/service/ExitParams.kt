/*
 * Immutable value with a required reason and optional timestamp and description.
 */
package com.dranetec.sdk.service

internal data class ExitParams(
    val timestamp: Long?,
    val reason: String,
    val description: String?
)
