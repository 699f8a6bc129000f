package com.dranetec.sdk.pipelines

/**
 * Outcome of the initialization pipeline.
 */
internal enum class InitResult {
    SUCCESS,
    MISSING_PERMISSIONS,
    INVALID_ACCOUNT
}
