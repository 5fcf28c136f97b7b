package com.zaltavik.models.utils

import com.zaltavik.models.async.AsyncTask
import com.zaltavik.models.async.SyncTask
import com.zaltavik.models.async.TimeoutTrigger
import com.zaltavik.models.utils.AsyncUtils.BatchCallback
import com.zaltavik.models.utils.AsyncUtils.NORMAL_SCOPE
import korlibs.io.async.asyncAsap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts a coroutine timer with an initial delay and repeat delay. The coroutine is launched on a
 * scope of [EmptyCoroutineContext].
 *
 * @param delayMillis The initial delay in milliseconds before starting. If <= 0, start without
 * delay.
 * @param repeatMillis Represents the period in milliseconds between each subsequent call. If <= 0,
 * no repetition.
 * @return The [Job] instance managing the timer coroutine.
 */
public fun startCoroutineTimer(
    delayMillis: Long = 0L,
    repeatMillis: Long = 0L,
    action: () -> Unit
): Job = CoroutineScope(EmptyCoroutineContext).launch {
    // Wait before starting
    delay(delayMillis)
    // A zero or negative delayMillis makes the delay above return at once, so a non-repeating
    // timer runs action right away.
    if (repeatMillis <= 0L) {
        // No repetition, execute
        action()
        return@launch
    }

    // Execute, repeat, etc.
    while (true) {
        // The action runs before each wait, so the first call comes straight after the initial
        // delay. If action throws, the loop and the timer Job end.
        action()
        // The spacing is measured from the end of one call to the start of the next. For example,
        // an action taking 20 ms with repeatMillis 100 runs about every 120 ms.
        delay(repeatMillis)
    }
}

public fun executeOnce(channel: Channel<Job>?,
                       runningBlock: suspend CoroutineScope.() -> Unit) {
    // With no channel there is no ordering, and the block is launched at once on NORMAL_SCOPE.
    if (channel == null) {
        executeOnce(runningBlock = runningBlock)
        return
    }

    sendOnChannel(channel, runningBlock)
}

public fun executeOnMainThread(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    runningBlock: suspend CoroutineScope.() -> Unit
): Job = AsyncUtils.MAIN_THREAD_SCOPE.launch(start = start) { runningBlock() }

public fun executeOnce(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    runningBlock: suspend CoroutineScope.() -> Unit
): Job = AsyncUtils.NORMAL_SCOPE.launch(start = start) { runningBlock() }

public fun <T> executeAsyncAsap(callback: suspend () -> T): Deferred<T> =
    NORMAL_SCOPE.asyncAsap(callback = callback)

/**
 * Runs this [AsyncTask]s execution within a synchronous manner. Meaning that the [AsyncTask]s
 * callback will not be called until this [AsyncTask] has completed its execution.
 *
 * @param ioDispatcher An optional [CoroutineDispatcher] to run this [AsyncTask]s execution on.
 * @return The [AsyncTask] instance that is running.
 */
public fun AsyncTask.executeOnce(ioDispatcher: CoroutineDispatcher? = null): AsyncTask =
    executeOnce(0, AsyncUtils.Priority.NORMAL, ioDispatcher = ioDispatcher)

/**
 * Runs this [AsyncTask]s execution within a synchronous manner. Meaning that the [AsyncTask]s
 * callback will not be called until this [AsyncTask] has completed its execution.
 *
 * @param delayInMS An optional delay to running this [AsyncTask]s execution.
 * @param ioDispatcher An optional [CoroutineDispatcher] to run this [AsyncTask]s execution on.
 * @return The [AsyncTask] instance that is running.
 */
public fun AsyncTask.executeOnce(delayInMS: Long, ioDispatcher: CoroutineDispatcher? = null): AsyncTask =
    executeOnce(delayInMS, 0, AsyncUtils.Priority.NORMAL, AsyncUtils.ThreadPool.NORMAL, ioDispatcher)

/**
 * Same as [AsyncTask.executeOnce], with the task passed as the first argument.
 *
 * @param asyncTask The task to run.
 * @param delayInMS An optional delay to running the task's execution.
 * @param ioDispatcher An optional [CoroutineDispatcher] to run the task's execution on.
 * @return The [AsyncTask] instance that is running.
 */
@JvmName("executeTaskOnce")
public fun executeOnce(asyncTask: AsyncTask, delayInMS: Long = 0, ioDispatcher: CoroutineDispatcher? = null): AsyncTask =
    asyncTask.executeOnce(delayInMS, ioDispatcher)

/**
 * Runs this [AsyncTask]s execution within a synchronous manner. Meaning that the [AsyncTask]s
 * callback will not be called until this [AsyncTask] has completed its execution.
 *
 * @param timeoutDelayInMS An optional timeout delay to running this [AsyncTask]s execution.
 * @param priority A priority for this [AsyncTask]s execution; currently not used.
 * @param ioDispatcher An optional [CoroutineDispatcher] to run this [AsyncTask]s execution on.
 * @return The [AsyncTask] instance that is running.
 */
public fun AsyncTask.executeOnce(timeoutDelayInMS: Int, priority: AsyncUtils.Priority,
                                 ioDispatcher: CoroutineDispatcher? = null): AsyncTask =
    executeOnce(0, timeoutDelayInMS, priority, AsyncUtils.ThreadPool.NORMAL, ioDispatcher)

/**
 * Runs this [AsyncTask]s execution within a synchronous manner. Meaning that the [AsyncTask]s
 * callback will not be called until this [AsyncTask] has completed its execution.
 *
 * @param timeoutDelayInMS An optional timeout delay to running this [AsyncTask]s execution.
 * @param priority A priority for this [AsyncTask]s execution; currently not used.
 * @param threadPool A thread pool for this [AsyncTask]s execution; currently not used.
 * @param ioDispatcher An optional [CoroutineDispatcher] to run this [AsyncTask]s execution on.
 * @return The [AsyncTask] instance that is running.
 */
public fun AsyncTask.executeOnce(timeoutDelayInMS: Int, priority: AsyncUtils.Priority,
                                 threadPool: AsyncUtils.ThreadPool,
                                 ioDispatcher: CoroutineDispatcher? = null): AsyncTask =
    executeOnce(0, timeoutDelayInMS, priority, threadPool, ioDispatcher)

/**
 * Runs this [AsyncTask]s execution within a synchronous manner. Meaning that the [AsyncTask]s
 * callback will not be called until this [AsyncTask] has completed its execution.
 *
 * @param delayInMS An optional delay to running this [AsyncTask]s execution.
 * @param timeoutDelayInMS An optional timeout delay to running this [AsyncTask]s execution.
 * @param priority A priority for this [AsyncTask]s execution; currently not used.
 * @param threadPool A thread pool for this [AsyncTask]s execution; currently not used.
 * @param ioDispatcher An optional [CoroutineDispatcher] to run this [AsyncTask]s execution on.
 * @return The [AsyncTask] instance that is running.
 */
public fun AsyncTask.executeOnce(
    delayInMS: Long, timeoutDelayInMS: Int,
    priority: AsyncUtils.Priority, threadPool: AsyncUtils.ThreadPool,
    ioDispatcher: CoroutineDispatcher? = null
): AsyncTask {
    // Run this tasks execution, with a possible slight delay
    val scope = if (ioDispatcher != null) {
        // A new scope is built for each call, so this work is not tied to the Job of NORMAL_SCOPE.
        CoroutineScope(ioDispatcher)
    } else {
        NORMAL_SCOPE
    }
    scope.launch {
        delay(delayInMS)
        // preExecute, execute and postExecute run in order in the same coroutine. A throw in one
        // skips the ones after it.
        preExecute()
        execute()
        postExecute()
    }

    // Only track timeouts if a timeout is desired and this is a synchronous task
    if (timeoutDelayInMS > 0 && this is SyncTask) {
        // Tracking starts now, when the coroutine is launched, not after delayInMS. So the delay
        // uses up part of the timeout: with a delay of 500 and a timeout of 1000, execution has
        // about 500 ms left.
        trackTaskTimeout(this, timeoutDelayInMS)
    }

    // Returns as soon as the coroutine is launched, before preExecute has run.
    return this
}

/**
 * Runs the specified set of [AsyncTask]s execution in parallel. A parallel execution provides a way
 * for all running task to be complete via the same [BatchCallback]. It is therefore up to every
 * single [AsyncTask] being executed to handle any error that could potentially occur.
 *
 * @param callback An optional [BatchCallback] for callback when all running task in parallel have
 * completed.
 * @param tasks All the tasks to run in parallel.
 */
public fun executeInParallel(callback: BatchCallback?, vararg tasks: AsyncTask)
    = executeInParallel(0, callback, tasks.toList())

/**
 * Runs the specified set of [AsyncTask]s execution in parallel. A parallel execution provides a way
 * for all running task to be complete via the same [BatchCallback]. It is therefore up to every
 * single [AsyncTask] being executed to handle any error that could potentially occur.
 *
 * @param timeoutDelayInMS An optional timeout delay to running these [AsyncTask]s execution.
 * @param callback An optional [BatchCallback] for callback when all running task in parallel have
 * completed.
 * @param tasks All the tasks to run in parallel.
 */
public fun executeInParallel(
    timeoutDelayInMS: Int,
    callback: BatchCallback?,
    vararg tasks: AsyncTask
) = executeInParallel(timeoutDelayInMS, callback, tasks.toList())

/**
 * Runs the specified set of [AsyncTask]s execution in parallel. A parallel execution provides a way
 * for all running task to be complete via the same [BatchCallback]. It is therefore up to every
 * single [AsyncTask] being executed to handle any error that could potentially occur.
 *
 * @param callback An optional [BatchCallback] for callback when all running task in parallel have
 * completed.
 * @param tasks All the tasks to run in parallel.
 */
public fun <T : AsyncTask> executeInParallel(
    callback: BatchCallback?,
    tasks: List<T>
) = executeInParallel(0, callback, tasks)

/**
 * Runs the specified set of [AsyncTask]s execution in parallel. A parallel execution provides a way
 * for all running task to be complete via the same [BatchCallback]. It is therefore up to every
 * single [AsyncTask] being executed to handle any error that could potentially occur.
 *
 * @param timeoutDelayInMS An optional timeout delay to running these [AsyncTask]s execution.
 * @param callback An optional [BatchCallback] for callback when all running task in parallel have
 * completed.
 * @param tasks All the tasks to run in parallel.
 */
public fun <T : AsyncTask> executeInParallel(
    timeoutDelayInMS: Int,
    callback: BatchCallback?,
    tasks: List<T>
) {
    // Let initiator take action before starting
    callback?.let { executeOnMainThread { it.onPreExecute() } }

    // Listen for when all tasks have completed execution
    var alreadyCalled = false
    val taskCallback = object : AsyncTask.AsyncTaskCallback {
        override fun handleTaskTerminated(task: AsyncTask, result: Any?) {
            // Check if all task have now completed
            for (taskToCheck in tasks) {
                // Every termination rescans the whole list, and onPostExecute waits until all
                // tasks report completed.
                if (!taskToCheck.isCompleted) {
                    return
                }
            }

            // Send the callback
            if (!alreadyCalled) {
                // Several tasks may terminate after all are complete. This flag keeps
                // onPostExecute to a single call.
                alreadyCalled = true
                callback?.let { executeOnMainThread { callback.onPostExecute() } }
            }
        }
    }

    // Something to run?
    if (tasks.isNotEmpty()) {
        // Ensure to set the callback ONLY once to all the tasks before running them
        tasks.forEach { it.callback = taskCallback }

        // Run all tasks
        tasks.forEach { NORMAL_SCOPE.launch { it.preExecute(); it.execute(); it.postExecute() } }

        // A zero or negative timeout turns off timeout tracking for the whole batch.
        if (timeoutDelayInMS <= 0) {
            // Timeout checks are not enabled
            return
        }

        // Only track timeouts for task that are synchronous
        tasks.forEach {
            if (it is SyncTask) {
                trackTaskTimeout(it, timeoutDelayInMS)
            }
        }

        // Nothing to run
    } else {
        // With no tasks, onPostExecute runs right away on the caller's thread. onPreExecute, by
        // contrast, was only queued on the main scope above.
        callback?.onPostExecute()
    }
}

public fun createChannel(): Channel<Job> {
    // Int.MAX_VALUE is the unlimited capacity of kotlinx channels, so trySend is never refused
    // because the buffer is full.
    val channel = Channel<Job>(Int.MAX_VALUE)
    // A single consumer joins one job at a time, and joining a lazy job starts it. Each queued
    // block therefore runs only after the previous one has finished.
    NORMAL_SCOPE.launch {
        // Run each queued job one after the other
        channel.consumeEach { it.join() }
    }
    return channel
}

public fun sendOnChannel(
    channel: Channel<Job>,
    runningBlock: suspend CoroutineScope.() -> Unit
) {
    // The job is lazy, so the block does not start until the channel consumer joins it. That join
    // is what keeps blocks in send order. The trySend result is ignored, so if the send does not
    // succeed the job is never started.
    channel.trySend(NORMAL_SCOPE.launch(start = CoroutineStart.LAZY) { runningBlock() })
}

private fun trackTaskTimeout(syncTask: SyncTask, timeoutDelayInMS: Int) {
    // Start tracking
    val timer = TimeoutTrigger()
    timer.start(timeoutDelayInMS.toLong(), object : TimeoutTrigger.TimeoutTriggerCallback {
        override fun isTriggerStillValid(): Boolean {
            // Once the task completes, the trigger is no longer valid.
            return !syncTask.isCompleted
        }

        override fun handleTimedOut() {
            // The task may have completed between the last validity check and the firing of the
            // timeout, so completion is checked again here.
            if (!syncTask.isCompleted) {
                println("----- AsyncUtils WARNING!!! ----- Sync task has timed out")
                // The task is only flagged as timed out; it is not cancelled.
                syncTask.isTimedOut = true
            }
        }
    })
}
