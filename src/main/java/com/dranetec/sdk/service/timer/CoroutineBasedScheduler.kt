package com.dranetec.sdk.service.timer

import com.dranetec.sdk.utils.Util
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs each task after its delay in a background coroutine; pending tasks are kept by type so
 * that cancelAll can drop them.
 */
class CoroutineBasedScheduler : TimedScheduler {

    private val tasks = ConcurrentHashMap<TimedScheduler.TaskType, MutableSet<Job>>()

    override fun schedule(runnable: Runnable, executionDelayMillis: Long, taskType: TimedScheduler.TaskType) {
        val jobs = tasks.getOrPut(taskType) { ConcurrentHashMap.newKeySet() }
        val job = Util.launchInBackground {
            delay(executionDelayMillis)
            if (isActive) {
                runnable.run()
            }
        }
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    override fun cancelAll(taskType: TimedScheduler.TaskType) {
        tasks[taskType]?.forEach { it.cancel() }
    }
}
