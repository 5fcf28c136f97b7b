/*
 * Holds up to three optional tailor collections (symbol, line and fill), each keyed by zoom range,
 * and presents them to the engine's interface as one emptiness check and one flat list.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.map.engine.MapStyleTailor

data class MapStyleCollection(
    val symbolMapStyleTailorCollection: SymbolMapStyleTailorCollection? = null,
    val lineMapStyleTailorCollection: LineMapStyleTailorCollection? = null,
    val fillMapStyleTailorCollection: FillMapStyleTailorCollection? = null
) : com.zaltavik.models.map.engine.MapStyleCollection {

    /**
     * Counts as empty when each of the three collections is either absent or has no entries.
     */
    override fun isEmpty(): Boolean =
            (symbolMapStyleTailorCollection.isNullOrEmpty() &&
                    lineMapStyleTailorCollection.isNullOrEmpty() &&
                    fillMapStyleTailorCollection.isNullOrEmpty())

    /**
     * Builds a new list on every call: symbol tailors first, then line, then fill, each in its own
     * map's value order.
     */
    override fun getStyleCollection(): List<MapStyleTailor> {
        val result = ArrayList<MapStyleTailor>()
        symbolMapStyleTailorCollection?.let { result.addAll(it.values) }
        lineMapStyleTailorCollection?.let { result.addAll(it.values) }
        fillMapStyleTailorCollection?.let { result.addAll(it.values) }
        return result
    }
}
