/*
 * Bridges a Play Services Task into a suspend call. The coroutine waits until the success or
 * failure listener fires, then resumes with Success carrying the value or Failure carrying the
 * exception.
 */
@file:JvmName("RefreshPushTokenStepKt")

package com.dranetec.sdk.pipelines

import com.google.android.gms.tasks.Task
import com.dranetec.sdk.utils.Failure
import com.dranetec.sdk.utils.SealedResult
import com.dranetec.sdk.utils.Success
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <T> Task<T>.asResult(): SealedResult<T, Exception> =
    suspendCoroutine { continuation ->
        this
            .addOnSuccessListener { continuation.resume(Success(it)) }
            .addOnFailureListener { continuation.resume(Failure(it)) }
    }
