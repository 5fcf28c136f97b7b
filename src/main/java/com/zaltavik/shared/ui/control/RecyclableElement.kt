/*
 * Gives list elements an identity so that old instances can be reused when a new list is built.
 * The id defaults to a random one per instance, and sameEntity compares ids. Each companion
 * function walks the new list and replaces each item with the first matching old instance,
 * removing that instance from the old list. As a result, an old instance is reused at most once,
 * and the old list ends up holding only the unused ones.
 */
package com.zaltavik.shared.ui.control

import korlibs.io.util.UUID

abstract class RecyclableElement<DATA> {
    /**
     * Because each instance gets its own random id, separate instances are distinct entities
     * unless a subclass overrides getEntityId.
     */
    private val randomEntityId = UUID.randomUUID().toString()
    protected open fun getEntityId(): String = randomEntityId

    companion object {
        fun <DATA : RecyclableElement<DATA>> diffRecyclableDataForSameEntity(
            oldRecyclableElements: MutableList<DATA>,
            newRecyclableElements: MutableList<DATA>
        ) {
            if (oldRecyclableElements.isNotEmpty()) {
                (0 until newRecyclableElements.size).forEach { indexNew ->
                    val iterator = oldRecyclableElements.iterator()

                    while (iterator.hasNext()) {
                        val oldElement = iterator.next()

                        if (newRecyclableElements[indexNew].sameEntity(oldElement)) {
                            iterator.remove()
                            newRecyclableElements[indexNew] = oldElement
                            break
                        }
                    }
                }
            }
        }

        fun <DATA : RecyclableElement<DATA>> diffRecyclableDataForExactlyTheSameEntity(
            oldRecyclableElements: MutableList<DATA>,
            newRecyclableElements: MutableList<DATA>
        ) {
            if (oldRecyclableElements.isNotEmpty()) {
                (0 until newRecyclableElements.size).forEach { indexNew ->
                    val iterator = oldRecyclableElements.iterator()

                    while (iterator.hasNext()) {
                        val oldElement = iterator.next()

                        // Both the same id and equals are required here, so only unchanged items
                        // are reused; an edited item keeps its new instance.
                        if (newRecyclableElements[indexNew].sameEntity(oldElement) &&
                            newRecyclableElements[indexNew] == oldElement
                        ) {
                            iterator.remove()
                            newRecyclableElements[indexNew] = oldElement
                            break
                        }
                    }
                }
            }
        }
    }

    fun sameEntity(other: RecyclableElement<DATA>): Boolean {
        return other.getEntityId() == getEntityId()
    }

    abstract override fun equals(other: Any?): Boolean
}
