package com.dranetec.sdk.pipelines

/**
 * Registration failure; the pipeline schedules a retry.
 */
internal data class RegistrationError(val error: Exception) : RegistrationResult()
