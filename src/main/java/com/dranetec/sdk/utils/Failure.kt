/*
 * Holds the failure case of a SealedResult; S only fixes the type.
 */
package com.dranetec.sdk.utils

data class Failure<S, F>(val failure: F) : SealedResult<S, F>()
