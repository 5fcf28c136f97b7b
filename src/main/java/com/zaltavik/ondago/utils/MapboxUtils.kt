/*
 * Bridges Mapbox map data and the app's own map model. Extension functions turn colors, numbers,
 * enums, arrays and bitmaps into Mapbox style expressions. They also convert Mapbox GeoJSON
 * features into spatialk features by serializing them to JSON text and parsing that text back.
 * Converted features are wrapped in a FeatureCollection and re-read by GeoJSONService using the
 * datasource's settings. The resulting objects are stamped with the tapped location and handed to
 * MapElementFactory.
 */
package com.zaltavik.ondago.utils

import com.raldelio.ondagocommon.graphics.GenericBitmapRepository
import com.raldelio.ondagocommon.map.MapElementFactory
import com.raldelio.ondagocommon.map.model.MapElement
import com.raldelio.ondagocommon.model.Datasource
import com.raldelio.ondagocommon.model.Location
import com.raldelio.ondagocommon.model.MapObject
import com.raldelio.ondagocommon.service.GeoJSONService
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy
import com.raldelio.ondagocommon.utils.JSONUtils
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.zaltavik.models.graphics.Color
import com.zaltavik.shared.mobile.engine.EngineMobile
import io.github.dellisd.spatialk.geojson.Feature
import io.github.dellisd.spatialk.geojson.FeatureCollection
import korlibs.image.bitmap.Bitmap

fun Color.toExpression() = Expression.rgb(this.red, this.green, this.blue)
fun Number.toExpression() = Expression.literal(this)
fun Enum<*>.toExpression() = Expression.literal(this.toString())
fun Array<out Any>.toExpression() = Expression.literal(this)
/**
 * When bitmapName is null, the image expression is built from an empty literal instead of failing.
 */
fun Bitmap.toExpression(): Expression = Expression.image(Expression.literal(this.bitmapName ?: ""))

fun com.mapbox.geojson.Feature.toFeature(): Feature {
    // The JSON round trip yields a new spatialk feature that shares no objects with the Mapbox
    // feature.
    return Feature.fromJson(this.toJson())
}

fun Feature.toMapElement(
	layer: MapObject,
	touchedLocation: Location,
	datasource: Datasource,
    geoJSONService: GeoJSONService,
    mapElementFactory: MapElementFactory,
    bitmapRepository: GenericBitmapRepository,
    projectionProxy: ProjectionProxy
): MapElement? {
	// Copy the layer summary in the application language onto the feature
	layer.summary?.let { multiMap ->
		multiMap[EngineMobile.settingsManager.applicationLanguage]
			?.let { setStringProperty("_summary", it) }
	}

    // The single feature is wrapped with its own bbox and sent down the collection path. The
    // result is null when no element is produced; otherwise it is the first one.
    return FeatureCollection(listOf(this), this.bbox)
        .toMapElements(touchedLocation, datasource, geoJSONService, mapElementFactory, bitmapRepository, projectionProxy)
        .takeIf { it.isNotEmpty() }?.firstOrNull()
}

fun List<com.mapbox.geojson.Feature>.toFeatures(): List<Feature> {
    val list = mutableListOf<Feature>()

    this.forEach {
        list.add(it.toFeature())
    }

    return list
}

fun List<com.mapbox.geojson.Feature>.toCollection(): FeatureCollection {
    return FeatureCollection(this.toFeatures())
}

fun FeatureCollection.toMapElements(
    touchedLocation: Location,
    datasource: Datasource,
    geoJSONService: GeoJSONService,
    mapElementFactory: MapElementFactory,
    bitmapRepository: GenericBitmapRepository,
    projectionProxy: ProjectionProxy
): List<MapElement> {
    // The collection is serialized and parsed into a JSON map, so the service reads it as a
    // GeoJSON document. It applies the datasource filter and field and pictogram mappings in the
    // application language.
    val featureMapObjects = geoJSONService.extractFeaturesFromGeoJSONDocument(
        JSONUtils.parseJSONStringToJSONMap(this.json()),
        datasource.filterPredicate,
        datasource.fieldsMapping,
        datasource.pictogramsMapping,
        EngineMobile.settingsManager.applicationLanguage,
        null
    )

    if (featureMapObjects.isNotEmpty()) {
        // Each extracted object gets the touched location, the datasource id and is made
        // non-editable before elements are created.
        featureMapObjects.forEach {
            it.location = touchedLocation
            it.datasourceId = datasource.id
            it.isEditable = false
        }
    }

    return mapElementFactory.createFor(featureMapObjects, false, false, false, bitmapRepository, projectionProxy, false)
}
