package com.zaltavik.models.map.handler

import com.zaltavik.models.basics.DigitalPrint
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.engine.Source

/**
 * Basic [Handler] tracking its [Status] and the work in progress on a [Datasource] for a [Source]
 */
abstract class Handler<S : Source>(
    val datasource: Datasource
) {

    /**
     * check if the status allow watching change in the handler
     */
    val isOperational: Boolean
        get() = status !== Status.VANILLA && status !== Status.ZOMBIE

    /**
     * all the different statuses of a [Handler]
     */
    enum class Status {
        /**
         * Loading Hasn't be started yet
         */
        VANILLA,
        /**
         * [UPDATING] the data owned internally by the handler is loading and is not ready to be presented to the user
         */
        UPDATING,
        /**
         * the data owned internally by the handler is fully loaded
         */
        READY,
        /**
         * source that is listening to update from another source is currently in error state
         */
        OUTDATED,
        /**
         * the handler has been destroyed and cannot be restarted
         */
        ZOMBIE
    }

    /**
     * Listener notified when the [Status] of a [Handler] changes
     */
    interface StatusUpdates {
        /**
         * called whenever the [Status] of the handler changes
         *
         * @param oldStatus the old status
         * @param newStatus the new status of the handler
         * @see [Status]
         */
        fun statusChange(oldStatus: Status, newStatus: Status)
    }

    /**
     * Count of pending units of work. It drives status: nonzero is UPDATING, zero is READY.
     */
    protected var work = 0
        set(value) {
            // Throws while VANILLA as well, so start must run before any work is counted.
            if (!this.isOperational) {
                throw Exception("A work started on a handler even though it is declared a Zombie ::" + digitalPrint.toString())
            } else {
                // Clamped at zero: a decrement from 0 gives -1, which is stored as 0.
                val newWork = if (value < 0) 0 else value
                // Field is set before status, so a status listener reading work sees the new
                // count.
                field = newWork
                status = if (newWork != 0) Status.UPDATING else Status.READY
            }
        }

    /**
     * current [Status] of the handler
     */
    var status: Status = Status.VANILLA
        private set(value) {
            // Once ZOMBIE, every assignment is ignored and the status never changes again.
            if (field != Status.ZOMBIE) {
                val oldStatus = field
                field = value
                // Assigning the current status notifies no one, for example READY to READY.
                if (field !== oldStatus) {
                    notifyStatusListener(oldStatus = oldStatus) //If you want to know the status just interrogate it
                }
            }
        }

    abstract val digitalPrint: DigitalPrint

    abstract val source: S

    /**
     * Start the handler
     * every handler need to be started before any status change is correctly set or any element is
     * add or deleted
     */
    open fun start(): Boolean {
        // After destroy this has no effect, yet it still returns true.
        this.status = Status.READY
        return true
    }

    /**
     * destroy the handler this is where you want to clean your data and your listeners is needed
     */
    open fun destroy() {
        // Listeners are told about ZOMBIE before they are cleared.
        this.status = Status.ZOMBIE
        this.statusListeners.clear()
    }

    /**
     * add an [StatusUpdates] listener to the handler
     */
    fun addStatusListener(listener: StatusUpdates) {
        // Once ZOMBIE, new listeners are ignored.
        if (this.status !== Status.ZOMBIE
            && !this.statusListeners.contains(listener)
        ) {
            this.statusListeners.add(listener)
        }
    }

    /**
     * remove an [StatusUpdates] listener from this handler
     */
    fun removeStatusListener(listener: StatusUpdates) {
        if (this.status !== Status.ZOMBIE) {
            this.statusListeners.remove(listener)
        }
    }

    /**
     * listeners attached to the handler and that will be notify when its status changes
     */
    private val statusListeners = mutableListOf<StatusUpdates>()

    /**
     * notify all the listeners attached to this handler of a status change
     * @param oldStatus The status of the handler before the change
     */
    private fun notifyStatusListener(oldStatus: Status) {
        this.statusListeners.toList().forEach { it.statusChange(oldStatus = oldStatus, newStatus = status) }
    }
}
