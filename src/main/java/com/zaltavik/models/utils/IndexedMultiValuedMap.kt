/*
 * Keeps elements both in an ordered list, exposed through the read-only List interface, and in a
 * MultiValuedMap from key to elements. Adds go to the map first and reach the list only when the
 * map accepts them; with allowMatchingElementInCollection false, putIfAbsent is used instead of
 * put. The move methods reorder only the list, while removal by element or by key touches both.
 * List reads go to the list and key reads to the map, so their orders may differ.
 */
package com.zaltavik.models.utils

class IndexedMultiValuedMap<K, E>(private val allowMatchingElementInCollection: Boolean) :
    List<E> {

    private var indexedList: MutableList<E> = ArrayList()
    private var map: MultiValuedMap<K, E> = multiValuedMapOf(false)

    override val size: Int
        get() = indexedList.size

    override fun get(index: Int): E {
        return indexedList[index]
    }

    override fun isEmpty(): Boolean {
        return indexedList.isEmpty()
    }

    override fun iterator(): MutableIterator<E> {
        return indexedList.iterator()
    }

    override fun listIterator(): MutableListIterator<E> {
        return indexedList.listIterator()
    }

    override fun listIterator(index: Int): MutableListIterator<E> {
        return indexedList.listIterator(index)
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> {
        return indexedList.subList(fromIndex, toIndex)
    }

    override fun lastIndexOf(element: E): Int {
        return indexedList.lastIndexOf(element)
    }

    override fun indexOf(element: E): Int {
        return indexedList.indexOf(element)
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return indexedList.containsAll(elements)
    }

    override fun contains(element: E): Boolean {
        return indexedList.contains(element)
    }

    fun put(key: K, index: Int, element: E): Boolean {
        if ((allowMatchingElementInCollection && map.put(key, element)) || (!allowMatchingElementInCollection && map.putIfAbsent(key, element))) {
            // index follows ArrayList.add, so it must lie in 0..size.
            indexedList.add(index, element)
            return true
        }
        return false
    }

    fun put(key: K, element: E): Boolean {
        if ((allowMatchingElementInCollection && map.put(key, element)) || (!allowMatchingElementInCollection && map.putIfAbsent(key, element))) {
            // Appended at the end of the order.
            return indexedList.add(element)

        }
        return false
    }

    fun putAll(newIndexedMultiValuedMap: IndexedMultiValuedMap<K, E>): Boolean {
        val addedElements = if (allowMatchingElementInCollection) {
            map.putAll(newIndexedMultiValuedMap.getSortedSet())
        } else {
            map.putAllIfAbsent(newIndexedMultiValuedMap.getSortedSet())
        }
        // True only when the list grew and the elements the map accepted equal the other map's
        // values(), meaning nothing was rejected.
        return indexedList.addAll(addedElements) && addedElements == newIndexedMultiValuedMap.values()
    }

    fun move(element: E, index: Int): Boolean {
        // Only elements known to the map can move. The position counts from the list after
        // removal, e.g. [A, B, C] with move(A, 2) gives [B, C, A].
        if (map.containsValue(element)) {
            indexedList.remove(element)
            indexedList.add(index, element)
            return true
        }
        return false
    }

    fun moveBefore(refElement: E, element: E): Boolean {
        val elementIndex = indexOf(element)
        val index = indexOf(refElement)
        if (index != -1) {
            // When element sits before refElement, its removal shifts refElement left by one.
            // Example: [A, B, C, D] with moveBefore(C, A) moves A to 1, giving [B, A, C, D].
            return move(element, if (elementIndex in 0 until index) index - 1 else index)
        }
        return false
    }

    fun moveAfter(refElement: E, element: E): Boolean {
        var index = indexOf(refElement)

        if (index != -1) {
            // This targets the slot after refElement. The position is counted as it will be once
            // element is removed.
            if (indexOf(element) !in 0..index) {
                // Example: [A, B, C, D] with moveAfter(B, D) targets 2, giving [A, B, D, C];
                // moveAfter(C, A) keeps 2, giving [B, C, A, D].
                index++
            }
            return move(element, index)
        }
        return false
    }

    fun remove(element: E): Boolean {
        // The && short-circuits, so the map is touched only when the element was in the list.
        return indexedList.remove(element) && map.remove(element)
    }

    fun remove(key: K): Collection<E>? {
        val affected = map.remove(key)
        affected?.let {
            // removeAll drops every list entry equal to any removed value, including one also
            // stored under another key.
            indexedList.removeAll(it)
        }
        return affected
    }

    operator fun get(key: K): Collection<E>? {
        return map[key]
    }

    /**
     * Concatenates per key in set order; unknown keys add nothing, and an element under several
     * keys appears once per key.
     */
    operator fun get(keys: Set<K>): Collection<E> {
        val elements = mutableListOf<E>()
        keys.forEach {
            get(it)?.let { valueList ->
                elements.addAll(valueList)
            }
        }
        return elements
    }

    fun getSortedSet(): MultiValuedMap<K, E> {
        // Returns the backing map itself, not a copy.
        return map
    }

    fun values(): List<E> {
        return map.values()
    }

    fun getSortedValues(): List<E> {
        // A snapshot copy in list order.
        return indexedList.toList()
    }

    fun entrySet(): Set<Map.Entry<K, Collection<E>?>> {
        return map.entrySet()
    }

    fun keySet(): Set<K> {
        return map.keySet()
    }

    fun clear() {
        indexedList.clear()
        map.clear()
    }
}

fun <K, V> indexedMultiValuedMapOf(allowMatchingElementInCollection: Boolean = true) =
    IndexedMultiValuedMap<K, V>(allowMatchingElementInCollection)
