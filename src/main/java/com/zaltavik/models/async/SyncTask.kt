package com.zaltavik.models.async

/**
 * Task whose execute does not mark completion; it completes only on terminate or when isTimedOut
 * is set.
 */
abstract class SyncTask : AsyncTask() {

    var isTimedOut: Boolean = false
        set(timedOut) {
            field = timedOut
            setCompleted(true)
        }

    fun terminate() {
        setCompleted(true)
    }

    override suspend fun execute() {
        doExecute()
    }

}
