/*
 * Keeps style tailors keyed by zoom range and sends every insertion, single or bulk, through an
 * overlap check that evicts clashing ranges before storing. Lookups, removal, size and the entry,
 * key and value views go straight to a private backing map. The top-level factories build the
 * no-argument, insertion-ordered variant and fill it through putAll, so they apply the same rule.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.map.OSMZoom

/**
 * A mutable map of style tailors keyed by zoom range, in which zoom ranges never overlap.
 */
abstract class MapStyleTailorCollection<S> : MutableMap<OSMZoom, S> {

    /**
     * Backing store. It iterates in hash order with the sized constructors and in insertion order
     * with the no-argument one.
     */
    private val mapStyleTailorCollections: MutableMap<OSMZoom, S>

    constructor(initialCapacity: Int, loadFactor: Float) {
        mapStyleTailorCollections = HashMap(initialCapacity, loadFactor)
    }

    constructor(initialCapacity: Int) {
        mapStyleTailorCollections = HashMap(initialCapacity)
    }

    constructor() {
        mapStyleTailorCollections = LinkedHashMap()
    }

    override val entries: MutableSet<MutableMap.MutableEntry<OSMZoom, S>>
        get() = mapStyleTailorCollections.entries

    override val keys: MutableSet<OSMZoom>
        get() = mapStyleTailorCollections.keys

    override val size: Int
        get() = mapStyleTailorCollections.size

    override val values: MutableCollection<S>
        get() = mapStyleTailorCollections.values


    override fun clear() {
        mapStyleTailorCollections.clear()
    }

    override fun isEmpty(): Boolean =
            mapStyleTailorCollections.isEmpty()

    override fun remove(key: OSMZoom): S? =
            mapStyleTailorCollections.remove(key)


    /**
     * Routes each entry through put. Invalid zooms are skipped, and a later entry that overlaps an
     * earlier one from the same source replaces it.
     */
    override fun putAll(from: Map<out OSMZoom, S>) {
        for ((key, value) in from) {
            this[key] = value
        }
    }

    /**
     * Ignores invalid zooms; otherwise drops every entry whose zoom overlaps [key] before storing the value.
     */
    override fun put(key: OSMZoom, value: S): S? {
        // An invalid zoom leaves the map untouched and returns null, which a caller cannot tell
        // apart from inserting a new key.
        if (!key.isValid()) {
            return null
        }
        // Overlapping keys are collected first and removed afterwards, because removing from the
        // key set while iterating over it would throw ConcurrentModificationException.
        val toRemove = ArrayList<OSMZoom>()
        for (existingKey in mapStyleTailorCollections.keys) {
            if (key.isOverlapping(existingKey)) {
                toRemove.add(existingKey)
            }
        }
        for (key in toRemove) {
            mapStyleTailorCollections.remove(key)
        }
        // Values evicted above are not returned; the result is only what the backing map reports
        // for this exact key.
        return mapStyleTailorCollections.put(key, value)
    }

    override fun get(key: OSMZoom): S? =
            mapStyleTailorCollections[key]

    override fun containsValue(value: S): Boolean =
            mapStyleTailorCollections.containsValue(value)

    override fun containsKey(key: OSMZoom): Boolean =
            mapStyleTailorCollections.containsKey(key)
}

/**
 * Returns an empty collection for null. Otherwise it copies the originals in their iteration
 * order, so among overlapping ranges only the last one survives.
 */
fun symbolMapStyleTailorCollectionOf(originals: Map<out OSMZoom, SymbolMapStyleTailor>? = null): SymbolMapStyleTailorCollection {
    return SymbolMapStyleTailorCollection().also { collection ->
        originals?.let { collection.putAll(it) }
    }
}

/**
 * Builds a line collection the same way as the symbol factory.
 */
fun lineMapStyleTailorCollectionOf(originals: Map<out OSMZoom, LineMapStyleTailor>? = null): LineMapStyleTailorCollection {
    return LineMapStyleTailorCollection().also { collection ->
        originals?.let { collection.putAll(it) }
    }
}

/**
 * Builds a fill collection the same way as the symbol factory.
 */
fun fillMapStyleTailorCollectionOf(originals: Map<out OSMZoom, FillMapStyleTailor>? = null): FillMapStyleTailorCollection {
    return FillMapStyleTailorCollection().also { collection ->
        originals?.let { collection.putAll(it) }
    }
}
