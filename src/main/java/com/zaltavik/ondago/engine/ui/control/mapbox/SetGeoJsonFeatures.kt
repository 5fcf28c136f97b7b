/*
 * Replaces all of a GeoJSON source's data with the given features in one setGeoJson call; the
 * source must be a GeoJsonSource, or the cast throws ClassCastException.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import kotlinx.coroutines.CoroutineScope

internal class SetGeoJsonFeatures(
    val source: Source, val features: List<Feature>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (source as GeoJsonSource).setGeoJson(FeatureCollection.fromFeatures(features))
    }
}
