/*
 * Base for suspendable tasks: execute runs doExecute and then marks the task completed, which
 * hands the task and a result to the callback. The preExecute and postExecute hooks are empty by
 * default.
 */
package com.zaltavik.models.async

import com.zaltavik.models.error.OndagoError

abstract class AsyncTask {

    var callback: AsyncTaskCallback? = null

    var error: OndagoError? = null
        private set

    @Volatile
    // @Volatile so that changes are visible across threads
    var isCompleted = false
        private set

    fun setCompleted(completed: Boolean, error: OndagoError?) {
        this.error = error
        setCompleted(completed)
    }

    /**
     * Ignored once the task is completed, so this path notifies the callback at most once.
     */
    fun setCompleted(completed: Boolean) {
        if (!isCompleted)
            // The cast to Any? selects the result overload rather than the error overload.
            setCompleted(completed, null as Any?)
    }

    fun setCompleted(completed: Boolean, result: Any?) {
        isCompleted = completed
        if (completed)
            callback?.handleTaskTerminated(this, result)
    }

    open suspend fun preExecute() {}

    protected abstract suspend fun doExecute()

    open suspend fun execute() {
        doExecute()
        setCompleted(true)
    }

    open suspend fun postExecute() {}

    interface AsyncTaskCallback {
        fun handleTaskTerminated(task: AsyncTask, result: Any?)
    }

}
