/*
 * Runs start and stop requests for one service class one at a time. startService and stopService
 * each queue a task and call startExecution. That runs the head task only when no task is in
 * flight. Each later task runs only after reportTaskFinished, so that call must follow every
 * finished task or the queue stalls. isServiceRunning separately checks the system's
 * running-service list.
 */
package com.dranetec.sdk.utils

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dranetec.sdk.logger.HTLogger
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class ForegroundServiceLauncher(
    private val serviceClass: Class<out Service>
) {

    private var isTaskExecuted = false
    private val tasks: Queue<Task> = ConcurrentLinkedQueue()

    /**
     * Matches on the service class name and on this app's package name, ignoring case.
     */
    fun isServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE)
        val isRunning =
            runningServiceInfoList.any { it: ActivityManager.RunningServiceInfo? ->
                serviceClass.name == it?.service?.className
                        && it.service.packageName.equals(context.packageName, ignoreCase = true)
            }
        HTLogger.v(TAG, "isServiceRunning is $isRunning")
        return isRunning
    }

    fun startService(
        context: Context,
        block: Intent.() -> Unit = {}
    ) {
        val startIntent = Intent(context, serviceClass)
        // Lets the caller set the action or extras before the intent is queued.
        block(startIntent)
        HTLogger.d(TAG, "Start service for intent ${startIntent} xtras ${startIntent.extras}")

        tasks.add(Task(context, startIntent, TaskType.START))
        startExecution()
    }

    fun stopService(
        context: Context,
        block: Intent.() -> Unit = {}
    ) {
        val stopIntent = Intent(context, serviceClass)
        block(stopIntent)
        tasks.add(Task(context, stopIntent, TaskType.STOP))
        startExecution()
    }

    private class Task(
        val ctx: Context,
        val intent: Intent, private val type: TaskType
    ) {

        fun execute() {
            when (type) {
                TaskType.START -> {
                    HTLogger.v(TAG, "Starting with intent $intent")
                    // Uses startForegroundService, so the service must promote itself to the
                    // foreground soon after it starts.
                    ContextCompat.startForegroundService(ctx, intent)
                }
                TaskType.STOP -> {
                    HTLogger.v(TAG, "Stopping with intent $intent")
                    // The stop is sent as an ordinary start command carrying this intent, so the
                    // service must act on it itself.
                    ctx.startService(intent)
                }
            }
        }
    }

    @Synchronized
    private fun startExecution() {
        // A task is already in flight; the new one waits until reportTaskFinished reaches it.
        if (isTaskExecuted) return

        HTLogger.v(TAG, "Starting tasks execution $tasks")
        isTaskExecuted = true


        executeNext()
    }

    @Synchronized
    internal fun reportTaskFinished() {
        HTLogger.v(TAG, "Task finished")
        if (tasks.isEmpty()) {
            // Clearing the flag lets the next enqueue start right away instead of waiting.
            isTaskExecuted = false
        } else {
            HTLogger.v(TAG, "Processing next from remaining tasks $tasks")
            executeNext()
        }
    }


    // A task that fails to start leaves no task in flight, so later tasks can still run.
    private fun executeNext() {
        try {
            tasks.remove().execute()
        } catch (e: RuntimeException) {
            isTaskExecuted = false
            throw e
        }
    }

    private enum class TaskType { START, STOP }

    companion object {
        const val TAG = "ServiceLauncher"
    }
}
