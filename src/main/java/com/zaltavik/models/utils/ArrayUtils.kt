/*
 * Helpers that copy varargs, lists and sets into new mutable lists, plus slice, concat and a
 * splice that also removes the range it returns.
 */
package com.zaltavik.models.utils

inline fun <reified T> newList(vararg items: T): List<T> {
    val list = mutableListOf<T>()
    for (item in items) {
        list.add(item)
    }
    return list
}

inline fun <reified T> newList(items: List<T>): List<T> {
    val list = mutableListOf<T>()
    for (item in items) {
        list.add(item)
    }
    return list
}

inline fun <reified T> newMutableList(vararg items: T): MutableList<T> {
    val list = mutableListOf<T>()
    for (item in items) {
        list.add(item)
    }
    return list
}

/**
 * Not reified, so the non-inline newList extension below can call it.
 */
inline fun <T> newMutableList(items: List<T>): MutableList<T> {
    val list = mutableListOf<T>()
    for (item in items) {
        list.add(item)
    }
    return list
}

/**
 * For fromIndex 2 and nbItemsToRemove 3, it copies indices 2 to 4 and returns them. A null list
 * gives an empty list.
 */
inline fun <reified T> List<T>?.splice(fromIndex: Int, nbItemsToRemove: Int): List<T> {
    return if (this == null) {
        listOf()
    } else {
        // subList throws when the range falls outside the list.
        val removedElem = ArrayList(this.subList(fromIndex, nbItemsToRemove + fromIndex))

        // With nbItemsToRemove 0 the range is empty, so nothing is removed.
        if ((this is MutableList) && fromIndex <= (nbItemsToRemove + fromIndex - 1))
            // Removes from the back so that the lower indices still to remove keep their
            // positions.
            for (i in (fromIndex + nbItemsToRemove - 1).downTo(fromIndex)) {
                this.removeAt(i)
            }

        removedElem
    }
}

/**
 * toIndex is exclusive, and a null receiver gives an empty list.
 */
inline fun <reified T> List<T>?.slice(fromIndex: Int,toIndex: Int): List<T> {

return if(this==null){
    listOf()
}else{
    ArrayList(this.subList(fromIndex,toIndex))
}
}

inline fun <reified T> concat(vararg lists: List<T>?): List<T> {
    val newList = mutableListOf<T>()
    lists.forEach {
        // Every list passed must be non-null because of the assertion.
        newList.addAll(it!!)
    }
    return newList
}

inline fun <reified T> toList(set: Set<T>): List<T> {
    val list = mutableListOf<T>()
    for (item in set) {
        list.add(item)
    }
    return list
}

/**
 * Extension form of newList(items): a copy of this list, empty when this list is null.
 */
@JvmName("newListFrom")
fun <T> List<T>?.newList(): List<T> = if (this == null) mutableListOf() else newMutableList(this)
