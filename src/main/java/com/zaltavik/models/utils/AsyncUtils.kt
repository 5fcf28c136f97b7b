package com.zaltavik.models.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object AsyncUtils {
    interface BatchCallback {
        fun onPreExecute()
        fun onPostExecute()
    }

    /**
     * The different thread pool available for a task.
     */
    enum class ThreadPool {
        NORMAL,

        PARALLEL
    }

    /**
     * The different task priorities available.
     */
    enum class Priority {
        NORMAL, LOW
    }

    /**
     * Timeout value for a task that cannot time out.
     */
    const val CANNOT_TIMEOUT = -1

    /**
     * The default timeout duration in milliseconds.
     */
    const val DEFAULT_TIMEOUT_DURATION_IN_MS = 0

    /**
     * Shared for the process lifetime; nothing in this object cancels either scope.
     */
    val NORMAL_SCOPE = CoroutineScope(Dispatchers.Default)
    /**
     * Needs a main dispatcher; launching here fails on platforms without one.
     */
    val MAIN_THREAD_SCOPE = CoroutineScope(Dispatchers.Main)
}
