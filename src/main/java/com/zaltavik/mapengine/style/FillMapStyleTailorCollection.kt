/*
 * Specializes the zoom-keyed tailor collection to fill tailors. The constructors pass capacity and
 * load factor straight to the parent, and each override only delegates to it with the concrete
 * tailor type.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.map.OSMZoom

class FillMapStyleTailorCollection : MapStyleTailorCollection<FillMapStyleTailor> {
    constructor() : super()
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor(initialCapacity: Int, loadFactor: Float) : super(initialCapacity, loadFactor)

    override fun containsValue(tailor: FillMapStyleTailor): Boolean = super.containsValue(tailor)
    override fun get(zoom: OSMZoom): FillMapStyleTailor? = super.get(zoom)
    override fun getOrDefault(zoom: OSMZoom, tailor: FillMapStyleTailor): FillMapStyleTailor = super.getOrDefault(zoom, tailor)
    override fun remove(zoom: OSMZoom): FillMapStyleTailor? = super.remove(zoom)
}
