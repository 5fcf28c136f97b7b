/*
 * Holds the current list of GeoJSON feature collections for one source. Each call to update
 * replaces that list and hands it to every registered listener through pushData.
 */
package com.zaltavik.mapengine.source

import com.zaltavik.models.map.engine.ContentUpdatableSource

import io.github.dellisd.spatialk.geojson.FeatureCollection

class GeoJsonSource
constructor(
    id: String
) : ContentUpdatableSource<GeoJsonSource.GeoJsonSourceUpdates>(id) {

    var featureCollections: List<FeatureCollection> = listOf()
        private set

    fun update(featureCollections: List<FeatureCollection>) {
        this.featureCollections = featureCollections
        // toList copies the listener list, so pushData iterates a snapshot rather than the live
        // collection.
        pushData(sourceUpdateListeners.toList())
    }

    override fun pushData(listener: List<GeoJsonSourceUpdates>) {
        listener.forEach { it.newList(featureCollections) }
    }

    companion object {
        /**
         * Joins all features in array order into one collection. The bounding box comes from the
         * first collection only, and is null when the array is empty.
         */
        fun flattenFeatureCollectionList(featureCollections: Array<FeatureCollection>): FeatureCollection =
            FeatureCollection(
                (featureCollections.flatMap { it.features }),
                featureCollections.getOrNull(0)?.bbox
            )
    }

    interface GeoJsonSourceUpdates : ContentUpdatableSource.SourceUpdate {
        fun newList(featureCollections: List<FeatureCollection>)
    }
}
