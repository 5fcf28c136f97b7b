/*
 * Empties a map source by replacing its GeoJSON with a feature collection that has no features;
 * being a suspend function type, it runs inside a coroutine.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import kotlinx.coroutines.CoroutineScope

internal class ClearGeoJsonFeatures(val source: Source) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val features = ArrayList<Feature>()
        (source as GeoJsonSource).setGeoJson(FeatureCollection.fromFeatures(features))
    }
}
