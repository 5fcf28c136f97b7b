/*
 * Runs a low-priority background task that polls until a deadline passes, then reports the timeout
 * through a callback unless the trigger was stopped or the callback says it is no longer valid.
 * start builds a SyncTask, stores it as currentTask and passes it to executeOnce. stop marks the
 * trigger stopped and terminates that task.
 */
package com.zaltavik.models.async

import com.zaltavik.models.utils.AsyncUtils
import com.zaltavik.models.utils.currentTimeMillis
import com.zaltavik.models.utils.executeOnce

import kotlinx.coroutines.CoroutineDispatcher

class TimeoutTrigger(private val ioDispatcher: CoroutineDispatcher? = null) {

    private var timedOut = false
    private var stopped = false

    private var currentTask: SyncTask? = null

    /**
     * Clears timedOut and currentTask but leaves stopped set, so after stop no later start reports
     * a timeout.
     */
    fun reset() {
        timedOut = false
        currentTask = null
    }

    fun start(
        timeoutDelayInMS: Long,
        callback: TimeoutTriggerCallback?
    ){
        val startTime = currentTimeMillis()
        val task = object : SyncTask() {
            override suspend fun doExecute() {
                // Polls without sleeping and exits on timeout, when terminate marks the task
                // completed, or when the callback reports the trigger invalid.
                while (!this@TimeoutTrigger.timedOut && !isCompleted) {
                    if (callback != null && !callback.isTriggerStillValid()) break
                    if (currentTimeMillis() - startTime > timeoutDelayInMS)
                        // Set only if the task has not completed meanwhile, so a stop just before
                        // the deadline does not count as a timeout.
                        this@TimeoutTrigger.timedOut = !isCompleted
                }
                super.terminate()
            }

            override suspend fun postExecute() {
                super.postExecute()
                currentTask = null
                if (!timedOut || callback == null) return
                if (!callback.isTriggerStillValid()
                    || stopped) return
                callback.handleTimedOut()
            }
        }.also {
            currentTask = it
        }

        task.executeOnce(
            -1,
            AsyncUtils.Priority.LOW,
            AsyncUtils.ThreadPool.PARALLEL,
            ioDispatcher
        )
    }

    fun stop() {
        stopped = true
        currentTask?.terminate()
        currentTask = null
    }

    fun hasTimedOut(): Boolean {
        return timedOut
    }

    interface TimeoutTriggerCallback {
        fun isTriggerStillValid(): Boolean
        fun handleTimedOut()
    }
}
