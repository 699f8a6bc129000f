package com.dranetec.sdk.utils

import com.dranetec.sdk.logger.HtLog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object Util {

    // Logs uncaught coroutine exceptions instead of crashing
    private val silentExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            HtLog.logException(exception, "coroutine_exception")
        }
    }

    private val sdkUiScope = MainScope()
    /**
     * No dispatcher is given, so coroutines launched here run on Dispatchers.Default. The
     * supervisor keeps one failed coroutine from cancelling the scope and every later launch.
     */
    private val sdkBgScope = CoroutineScope(SupervisorJob())

    fun launchInForeground(block: suspend CoroutineScope.() -> Unit): Job {
        // The handler is attached to each launch, so an uncaught exception in block is logged
        // instead of reaching the thread's default handler.
        return sdkUiScope.launch(silentExceptionHandler) {
            block()
        }
    }

    fun launchInBackground(block: suspend CoroutineScope.() -> Unit): Job {
        return sdkBgScope.launch(silentExceptionHandler) {
            block()
        }
    }

    /**  Run the runnable on UI thread **/
    fun runOnMainThread(runnable: Runnable) {
        // This is dispatched, not run inline, so even a call from the main thread returns before
        // runnable runs.
        launchInForeground {
            runnable.run()
        }
    }
}
