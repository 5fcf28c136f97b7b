package com.zaltavik.models.map.engine

/**
 * A collection of [MapStyleTailor] that are applied on the GUI map
 */
interface MapStyleCollection {
    fun isEmpty(): Boolean
    fun getStyleCollection(): List<MapStyleTailor>
}
