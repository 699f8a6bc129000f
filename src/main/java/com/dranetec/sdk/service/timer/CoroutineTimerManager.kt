/*
 * Runs delayed actions on background coroutines, holding one Job per timer id so that rescheduling
 * an id cancels its earlier coroutine first.
 */
package com.dranetec.sdk.service.timer

import com.dranetec.sdk.utils.Milliseconds
import com.dranetec.sdk.utils.Util
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CoroutineTimerManager : TimerManager {

    private val timers = mutableMapOf<String, Job>()

    override fun schedule(
        timerId: String,
        executionDelay: Milliseconds,
        action: () -> Unit
    ) {
        cancel(timerId)
        timers[timerId] = Util.launchInBackground {
            // delay suspends cooperatively, so cancelling the Job during the wait ends the
            // coroutine before the action runs.
            delay(executionDelay.value)
            // status check is needed because execute might be still invoked if Job was cancelled
            if (isActive) {
                action.invoke()
            }
        }
    }

    override fun cancel(timerId: String) {
        timers[timerId]?.cancel()
    }
}
