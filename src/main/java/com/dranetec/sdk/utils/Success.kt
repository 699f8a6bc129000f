/*
 * Success case of SealedResult, carrying only the value of type S.
 */
package com.dranetec.sdk.utils

data class Success<S, F>(val value: S) : SealedResult<S, F>()
