package com.dranetec.sdk.pipelines

/**
 * Outcome of the device registration: RegistredSuccessfully or RegistrationError.
 */
internal sealed class RegistrationResult
