/*
 * Fetches a Firebase push token through whichever API the installed Firebase library offers, logs
 * the outcome, records it with AccountRepository and returns it. retrieveToken tries
 * FirebaseMessaging.getToken first, then FirebaseInstanceId.getInstanceId, and otherwise the
 * blocking FirebaseInstanceId.getToken. The InstanceId paths use reflection, so that class need
 * not exist at compile time. Each path yields PushTokenSuccess tagged with its source object, or
 * PushTokenError wrapping the failure.
 */
package com.dranetec.sdk.pipelines

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.repositories.AccountRepository
import com.dranetec.sdk.utils.Failure
import com.dranetec.sdk.utils.Success

internal class RefreshPushTokenStep(
    private val accountRepository: AccountRepository
) {
    suspend fun getToken(): PushTokenResult {
        val result = retrieveToken()

        if (result is PushTokenSuccess) {
            HtLog.v(
                "Got Firebase token $result",
                tags = Tags(javaClass.simpleName).add(Tag.push)
            )
        } else if (result is PushTokenError) {
            HtLog.logException(
                e = result.exception,
                id = "failed_to_get_firebase_token",
                tags = Tags(javaClass.simpleName).add(Tag.push)
            )
        }

        // The repository receives the result even when it is a PushTokenError, so a failed lookup
        // is recorded as well as a successful one.
        accountRepository.updatePushToken(result)
        return result
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun retrieveToken(): PushTokenResult {
        return try {
            // If FirebaseMessaging is missing at runtime, this call throws NoClassDefFoundError
            // before any method probing, and the catch below turns it into a PushTokenError.
            FirebaseMessaging.getInstance()
            if (supportsNewApi()) {
                val task = FirebaseMessaging.getInstance().token
                when (val result = task.asResult()) {
                    is Success -> PushTokenSuccess(result.value, TokenTask)
                    is Failure -> PushTokenError(result.failure)
                }
            } else if (supportsInstanceId()) {
                getTokenFromInstanceIdResult()
            } else {
                getTokenFromInstanceIdBlocking()
            }
        } catch (e: NoClassDefFoundError) {
            return PushTokenError(Exception(e))
        } catch (e: Exception) {
            return PushTokenError(e)
        } catch (e: Throwable) {
            return PushTokenError(Exception(e))
        }
    }

    /**
     * The Kotlin property token compiles to getToken(). declaredMethods lists only methods
     * declared on the runtime class itself, not inherited ones.
     */
    private fun supportsNewApi() =
        FirebaseMessaging.getInstance().javaClass.declaredMethods.any { it.name == "getToken" }

    /**
     * A missing FirebaseInstanceId class raises ClassNotFoundException, which is an Exception, so
     * the probe returns false instead of throwing.
     */
    private fun supportsInstanceId() =
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId")
                .declaredMethods.any { it.name == "getInstanceId" }
        } catch (e: Exception) {
            false
        }

    private suspend fun getTokenFromInstanceIdResult(): PushTokenResult {
        return try {
            val (instanceIdClass, instanceIdObject) = getInstanceIdClassAndObject()
            val instanceIdResult =
                instanceIdClass.getMethod("getInstanceId").invoke(instanceIdObject)

            // The reflective call returns Any, so it must be checked as a Task before awaiting it.
            // Otherwise its actual class name is reported in a ClassCastException.
            if (instanceIdResult is Task<*>) {
                when (val result = instanceIdResult.asResult()) {
                    is Success -> getTokenFromTaskResult(result.value!!)
                    is Failure -> PushTokenError(result.failure)
                }
            } else {
                PushTokenError(ClassCastException(instanceIdResult.javaClass.name))
            }
        } catch (e: Exception) {
            PushTokenError(e)
        }
    }

    private fun getTokenFromTaskResult(iIdResult: Any) =
        when (val token = iIdResult.javaClass.getDeclaredMethod("getToken").invoke(iIdResult)) {
            is String -> PushTokenSuccess(token, InstanceIdTask)
            else -> PushTokenError(ClassCastException(token.javaClass.name))
        }

    /**
     * Calls FirebaseInstanceId.getToken() synchronously on the calling thread with no Task to
     * await, and tags the result InstanceIdBlocking.
     */
    private fun getTokenFromInstanceIdBlocking(): PushTokenResult {
        return try {
            val (instanceIdClass, instanceIdObject) = getInstanceIdClassAndObject()
            val token = instanceIdClass.getMethod("getToken").invoke(instanceIdObject)
            if (token is String) {
                PushTokenSuccess(token, InstanceIdBlocking)
            } else {
                PushTokenError(ClassCastException(token.javaClass.name))
            }
        } catch (e: Exception) {
            PushTokenError(e)
        }
    }

    private fun getInstanceIdClassAndObject(): Pair<Class<*>, Any> {
        val instanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId")
        val getInstance = instanceIdClass.getMethod("getInstance")
        val instanceId = getInstance.invoke(instanceIdClass)
        return instanceIdClass to instanceId
    }
}
