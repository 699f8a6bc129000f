package com.dranetec.sdk.service.timer

import com.dranetec.sdk.utils.Milliseconds

/**
 * Timers are keyed by string id. Scheduling with an id already in use replaces the earlier timer
 * instead of running both.
 */
interface TimerManager {

    /**
     * Executes the specified [action] after the given [executionDelay] with the provided [timerId].
     *
     * If another timer with the same [timerId] is already scheduled,
     * it will be canceled before scheduling the new timer.
     *
     * @param timerId the unique identifier for the timer.
     * @param executionDelay the delay before executing the action.
     * @param action the action to be executed after the delay.
     */
    fun schedule(timerId: String, executionDelay: Milliseconds, action: () -> Unit)

    /**
     * Cancels a previously scheduled timer with the given [timerId].
     *
     * @param timerId the unique identifier of the timer to be canceled.
     */
    fun cancel(timerId: String)
}
