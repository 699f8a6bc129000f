/*
 * A result that is Success or Failure. toSealedResult picks one by isSuccess.
 */
package com.dranetec.sdk.utils

import com.dranetec.sdk.Result

sealed class SealedResult<out S, out F> {}

fun <S, F> Result<S, F>.toSealedResult(): SealedResult<S, F> {
    return if (this.isSuccess) Success<S, F>(this.value) else Failure<S, F>(this.error)
}
