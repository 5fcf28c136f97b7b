package com.zaltavik.models.map.engine

/**
 * A collection of [MapStyleTailor] that are applied on the GUI map
 */
interface MapStyleCollection
