package com.zaltavik.models.map.handler

import com.zaltavik.models.basics.Element
import com.zaltavik.models.basics.Identity
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.engine.Source
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.utils.newMutableList
import com.zaltavik.models.utils.retrieveElement
import com.zaltavik.models.utils.retrieveElements

/**
 * A [Handler] that holds its elements and reads/writes them through [Promise]s,
 * notifying its [ElementUpdates] listeners of every change
 */
abstract class AsynchronousHandler<E : Element, S : Source>(datasource: Datasource) : Handler<S>(datasource) {

    protected abstract val elements: MutableList<E>

    interface ElementUpdates<T : Element> {
        /**
         * called whenever elements have been added to the handler
         * @param elements the elements added
         */
        fun added(elements: List<T>)

        /**
         * called _AFTER_ elements has been updated in the handler internal data
         * @param elements the elements updated
         */
        fun updated(elements: List<T>)

        /**
         * called _AFTER_ elements has been removed in the handler internal data
         * @param elements the elements removed
         */
        fun removed(elements: List<T>)
    }

    private val elementListeners = mutableListOf<ElementUpdates<E>>()

    protected abstract fun isValid(element: E): Boolean

    /**
     * Clear the elements and destroy all the handler listeners
     */
    override fun destroy() {
        // Clearing first lets listeners receive removed for every element, and it must come before
        // super.destroy because the work setter throws once ZOMBIE.
        clear()
        elementListeners.clear()
        super.destroy()
    }

    /**
     * add an [ElementUpdates] listener to receive events when element are added/updated/removed from this handler
     * the listener receives the current elements right away
     */
    fun addElementListener(listener: ElementUpdates<E>) {
        // Before start or after destroy the listener is silently not added.
        if (isOperational) {
            if (this.elementListeners.contains(listener).not()) {
                this.elementListeners.add(listener)
                // The new listener receives the handler's own list, not a snapshot, so later saves
                // and removals show through it.
                listener.added(
                    this.elements
                )
            }
        }
    }

    /**
     * remove an [ElementUpdates] listener
     */
    fun removeElementListener(listener: ElementUpdates<E>) {
        if (isOperational) {
            this.elementListeners.remove(listener)
        }
    }

    /**
     * return the element that match the [identity]
     */
    fun load(identity: Identity): Promise<E?> {
        // Also rejects while VANILLA, before start, not only after destroy.
        return Promise { promiseCallback ->
            if (isOperational) {
                promiseCallback.resolve(retrieveElement(identity, this.elements))
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    /**
     * return the elements that match one of the [identities]
     */
    fun load(identities: List<Identity>): Promise<List<E>> {
        return Promise { promiseCallback ->
            if (isOperational) {
                promiseCallback.resolve(retrieveElements(identities, this.elements))
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    /***
     * return a list of all the element of this handler
     */
    fun loadAll(): Promise<List<E>> {
        return Promise { promiseCallback ->
            if (isOperational) {
                // Resolves with the handler's own mutable list.
                promiseCallback.resolve(this.elements)
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    /**
     * add or update the [element] in the handler if it passes [isValid]
     */
    fun save(element: E): Promise<Boolean> {
        return this.save(
            listOf(element)
        )
    }

    /**
     * add or update the [elements] in the handler if they pass [isValid]
     */
    fun save(elements: List<E>): Promise<Boolean> {
        return Promise { promiseCallback ->
            if (isOperational) {
                // Resolves false if any element fails isValid, but the valid ones are still saved.
                promiseCallback.resolve(this.addOrUpdateElements(elements))
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    fun remove(element: E): Promise<Boolean> {
        return this.remove(
            listOf(element)
        )
    }

    fun remove(elements: List<E>): Promise<Boolean> {
        return Promise { promiseCallback ->
            if (isOperational) {
                promiseCallback.resolve(this.delete(elements))
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    fun removeAll(): Promise<Boolean> {
        return Promise { promiseCallback ->
            if (isOperational) {
                promiseCallback.resolve(this.clear())
            } else {
                promiseCallback.reject(OndagoErrors.handlerIsZombified())
            }
        }
    }

    /**
     * internal routines to notify the [S] there is something to modify in its feature
     */
    protected abstract fun notifySource()

    /**
     * Two units of work because both notifications below run, each taking one back, even with
     * empty lists: 0 → 2 (UPDATING) → 1 → 0 (READY).
     */
    private fun addOrUpdateElements(elements: List<E>): Boolean {
        // one unit of work for the update notification and one for the add notification
        work += 2
        var result = true

        val elementsToAdd = mutableListOf<E>()
        val elementsToUpdate = mutableListOf<E>()

        elements.forEach { element ->
            var isUpdate = false
            run updateSearch@{
                // Only the first element this one updates is replaced, because the return stops
                // the scan.
                this.elements.forEachIndexed { i, oldCandidate ->
                    if (element.isUpdateOf(oldCandidate)) {
                        // An invalid update keeps the old element and still counts as matched, so
                        // it is not added as new.
                        if (isValid(element)) {
                            this.elements[i] = element
                            elementsToUpdate.add(element)
                        } else {
                            result = false
                        }
                        isUpdate = true
                        return@updateSearch
                    }
                }
            }
            // a not so sweet jump
            if (isUpdate == false) {
                // New elements are appended only after the loop, so they are never matched against
                // other new elements of the same call.
                if (isValid(element)) {
                    elementsToAdd.add(element)
                } else {
                    result = false
                }
            }
        }

        // Updated is notified before the new elements are appended, so update listeners see the
        // list without them.
        this.notifyUpdatedElements(elementsToUpdate)
        this.elements.addAll(elementsToAdd)
        this.notifyAddedElements(elementsToAdd)

        return result
    }

    private fun delete(elements: List<E>): Boolean {
        // One unit of work, taken back by the removed notification.
        work += 1
        // Removal goes by equals. Listeners get the whole given list, including elements that were
        // not present, and the result is always true.
        this.elements.removeAll(elements)
        return true.apply {
            notifyRemovedElements(
                elements
            )
        }
    }

    private fun notifyAddedElements(elements: List<E>) {
        this@AsynchronousHandler.work -= 1
        this.elementListeners.forEach {
            it.added(elements)
        }
    }

    private fun notifyUpdatedElements(elements: List<E>) {
        this@AsynchronousHandler.work -= 1
        this.elementListeners.forEach {
            it.updated(elements)
        }
    }

    private fun notifyRemovedElements(elements: List<E>) {
        this@AsynchronousHandler.work -= 1
        this.elementListeners.forEach {
            it.removed(elements)
        }
    }

    private fun clear(): Boolean {
        work += 1
        // The copy must come before clear, or listeners would receive an empty list.
        val removed = newMutableList(this.elements)
        elements.clear()
        return true.apply {
            notifyRemovedElements(
                removed
            )
        }
    }
}
