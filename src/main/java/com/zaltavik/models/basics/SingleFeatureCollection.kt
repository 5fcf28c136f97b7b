/*
 * Wraps a GeoJSON FeatureCollection, built from the given features and optional bounding box,
 * together with an Identity and a property map.
 */
package com.zaltavik.models.basics

import io.github.dellisd.spatialk.geojson.BoundingBox
import io.github.dellisd.spatialk.geojson.Feature
import io.github.dellisd.spatialk.geojson.FeatureCollection

import kotlinx.serialization.json.JsonElement

class SingleFeatureCollection(val id: Identity, val properties: Map<String, JsonElement>, features: List<Feature>, bbox: BoundingBox? = null) {
    val featureCollection: FeatureCollection

    /**
     * The array is copied into a list before delegating.
     */
    constructor(id: Identity, properties: Map<String, JsonElement>, features: Array<Feature>, bbox: BoundingBox? = null)
            : this(id, properties, features.toMutableList(), bbox)

    /**
     * The single-feature form reuses that feature's properties and bbox for the whole collection.
     */
    constructor(id: Identity, feature: Feature)
            : this(id, feature.properties, listOf(feature), feature.bbox)

    init {
        featureCollection = FeatureCollection(features, bbox)
    }
}
