/*
 * Declares scheduling of delayed Runnables grouped by task type, so that all tasks of one type can
 * be cancelled together.
 */
package com.dranetec.sdk.service.timer

interface TimedScheduler {
    fun schedule(runnable: Runnable, executionDelayMillis: Long, taskType: TaskType)
    fun cancelAll(taskType: TaskType)

    enum class TaskType {
        SYNC_SERVICE_SYNCHRONIZATION,
        SYNC,
        HEALTHCHECK,
        NETWORK_RETRY
    }
}
