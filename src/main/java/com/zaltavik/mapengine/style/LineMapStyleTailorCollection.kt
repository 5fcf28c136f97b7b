/*
 * Narrows MapStyleTailorCollection to line tailors keyed by OSMZoom. Each constructor hands
 * capacity and load factor straight to the superclass, and each override only calls super, fixing
 * the value type to LineMapStyleTailor.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.map.OSMZoom

/**
 * Line property layers for MapEngine that should be set for property layers in
 * [MapStyleTailorCollection].
 */
class LineMapStyleTailorCollection : MapStyleTailorCollection<LineMapStyleTailor> {
    constructor() : super()
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor(initialCapacity: Int, loadFactor: Float) : super(initialCapacity, loadFactor)

    override fun containsValue(value: LineMapStyleTailor): Boolean = super.containsValue(value)

    override operator fun get(key: OSMZoom): LineMapStyleTailor? = super.get(key)

    override fun getOrDefault(key: OSMZoom, defaultValue: LineMapStyleTailor): LineMapStyleTailor = super.getOrDefault(key, defaultValue)

    override fun remove(key: OSMZoom): LineMapStyleTailor? = super.remove(key)
}
