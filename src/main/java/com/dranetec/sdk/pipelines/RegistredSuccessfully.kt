package com.dranetec.sdk.pipelines

/**
 * The server has the current device data.
 */
internal object RegistredSuccessfully : RegistrationResult()
