/*
 * Stores several values per key, each key's values kept in an ArrayList that is created on the
 * first put for that key. Every adding path goes through put: putIfAbsent calls it, putAll and
 * replace call it, and putAllIfAbsent calls putIfAbsent. So the duplicate setting chosen at
 * construction applies to all of them. The key set, entries and value collections returned are the
 * backing HashMap's live views, so changing them changes this map.
 */
package com.zaltavik.models.utils

class MultiValuedMap<K, V>(private val allowDuplicateInCollections: Boolean) {
    private var map: MutableMap<K, MutableCollection<V>?> = HashMap()

    fun put(key: K, value: V): Boolean {
        val isCollectionNull = map[key] == null

        // When duplicates are disallowed, the check compares by identity (===), not equals, so an
        // equal but distinct object is still added.
        if (!isCollectionNull && !allowDuplicateInCollections && map[key]!!.isNotEmpty()) {
            // Do NOT add duplicate value
            map[key]!!.forEach {
                if (it === value) {
                    return false
                }
            }
        }

        if (isCollectionNull) {
            map[key] = ArrayList()
        }

        return map[key]!!.add(value)
    }

    fun putIfAbsent(key: K, value: V): Boolean {
        // This compares with equals, so it rejects an equal value even when the map allows
        // duplicates.
        return if (map[key] != null && map[key]!!.contains(value)) {
            false
        } else {
            put(key, value)
        }
    }

    fun putAll(newMap: MultiValuedMap<K, V>): List<V> {
        val listOfAddedValues = ArrayList<V>()
        // Only values that put accepted are returned, in the iteration order of newMap's HashMap.
        newMap.entrySet().forEach { entry ->
            val key = entry.key
            entry.value?.forEach {
                if (put(key, it)) {
                    listOfAddedValues.add(it)
                }
            }
        }

        return listOfAddedValues
    }

    fun putAllIfAbsent(newMap: MultiValuedMap<K, V>): List<V> {
        val listOfAddedValues = ArrayList<V>()
        newMap.entrySet().forEach { entry ->
            val key = entry.key
            entry.value?.forEach {
                if (putIfAbsent(key, it)) {
                    listOfAddedValues.add(it)
                }
            }
        }

        return listOfAddedValues
    }

    operator fun get(key: K): MutableCollection<V>? {
        return map[key]
    }

    fun keySet(): MutableSet<K> {
        return map.keys
    }

    fun entrySet(): MutableSet<MutableMap.MutableEntry<K, MutableCollection<V>?>> {
        return map.entries
    }

    fun collections(): MutableCollection<MutableCollection<V>?> {
        return map.values
    }

    fun values(): List<V> {
        val toReturn = mutableListOf<V>()
        collections().forEach {
            if (it != null) {
                toReturn.addAll(it)
            }
        }
        return toReturn
    }

    fun containsKey(key: K): Boolean {
        return map.containsKey(key)
    }

    fun containsValue(value: V): Boolean {
        // Builds the full flattened list on every call, so the cost grows with the total number of
        // values.
        return values().contains(value)
    }

    fun remove(key: K): MutableCollection<V>? {
        return map.remove(key)
    }

    fun remove(key: K, value: V): Boolean {
        return if (map[key] != null) map[key]!!.remove(value) else false
    }

    // Removes the value from the first collection that contains it
    fun remove(value: V): Boolean {
        var gotRemoved = false
        // Iteration continues over all keys, but the flag stops further removals, so only the
        // first match in HashMap order is removed.
        keySet().forEach {
            if (!gotRemoved && map[it]!!.remove(value)) {
                gotRemoved = true
            }
        }
        return gotRemoved
    }

    fun size(): Int {
        var size = 0
        map.values.forEach {
            // Counts values, not keys: {a:[1,2], b:[3]} gives 3.
            size += it!!.size
        }
        return size
    }

    fun isEmpty(): Boolean {
        // Checks keys only, so a key whose collection was emptied by remove(key, value) still
        // makes this false while size() returns 0.
        return map.isEmpty()
    }

    fun clear() {
        map.clear()
    }

    fun replace(key: K, oldValue: V, newValue: V): Boolean {
        // If put then rejects newValue, oldValue stays removed and the result is false.
        if (map[key] != null && map[key]!!.remove(oldValue)) {
            return put(key, newValue)
        }
        return false
    }
}

/**
 * Defaults to allowing duplicate values within a key's collection.
 */
inline fun <K, V> multiValuedMapOf(allowDuplicateInCollections: Boolean = true): MultiValuedMap<K, V> {
    return MultiValuedMap(allowDuplicateInCollections)
}
