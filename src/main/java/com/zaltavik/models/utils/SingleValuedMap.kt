/*
 * A MutableMap over a HashMap that refuses to store a value already present under any key, so each
 * value appears at most once. put and putAll check containsValue, which uses equals, against the
 * backing map before writing. Reads, removals and the entry, key and value views go straight to
 * the backing map.
 */
package com.zaltavik.models.utils

class SingleValuedMap<K, V> : MutableMap<K, V> {

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = map.entries

    override val keys: MutableSet<K>
        get() = map.keys

    override val size: Int
        get() = map.size

    override val values: MutableCollection<V>
        get() = map.values

    private var map: HashMap<K, V>

    constructor() {
        map = HashMap()
    }

    constructor(initialCapacity: Int) {
        map = HashMap(initialCapacity)
    }

    constructor(initialCapacity: Int, loadFactor: Float) {
        map = HashMap(initialCapacity, loadFactor)
    }

    constructor(original: Map<out K, V>) {
        map = HashMap(original)
    }

    override fun clear() {
        map.clear()
    }

    override fun isEmpty(): Boolean {
        return map.isEmpty()
    }

    override fun remove(key: K): V? {
        return map.remove(key)
    }

    override fun putAll(from: Map<out K, V>) {
        val newMap = from.toMutableMap()

        // Skip entries whose value is already in the map.
        from.forEach {
            // Each value is checked only against the existing map, not against the other entries
            // of from, so two new keys with the same value are both added.
            if (map.containsValue(it.value)) {
                newMap.remove(it.key)
            }
        }

        map.putAll(newMap)
    }

    override fun put(key: K, value: V): V? {
        // A rejected value returns null, the same as a fresh insert. Putting a key again with its
        // current value is also rejected.
        return if (!map.containsValue(value)) {
            map.put(key, value)
        } else null
    }

    override operator fun get(key: K): V? = map[key]

    override fun containsValue(value: V): Boolean = map.containsValue(value)

    override fun containsKey(key: K): Boolean = map.containsKey(key)

}

fun <K, V> singleValuedMapOf() : SingleValuedMap<K, V> {
    return SingleValuedMap()
}
