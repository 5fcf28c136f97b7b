/*
 * Converts map model objects from the com.raldelio.ondagocommon package into their
 * com.zaltavik.models counterparts, and converts Location in the opposite direction.
 * convertDatasource and convertMapObject handle the larger objects and hand their nested values to
 * the smaller converters for predicates, multi-values, colours, points, sizes, style predicates
 * and geometry types. convertPredicate calls itself for nested predicates. Optional source fields
 * are usually assigned only when non-null, so the target object keeps its own default otherwise.
 * The functions are stateless top-level functions and can be called in any order.
 */
package com.zaltavik.ondago.utils

import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.map.MapStyle
import com.zaltavik.models.map.StylePredicate
import com.zaltavik.models.map.datasource.Datasource
import java.util.UUID

/**
 * The source id goes straight into the target constructor. Source types not listed here fall
 * through to EMPTY, and so does a null type if the source allows one.
 */
fun convertDatasource(datasource: com.raldelio.ondagocommon.model.Datasource): Datasource {
    return Datasource(datasource.id).apply {
        type = when (datasource.type) {
            com.raldelio.ondagocommon.model.Datasource.Type.WMS_SERVICE -> Datasource.DatasourceType.WMS_SERVICE
            com.raldelio.ondagocommon.model.Datasource.Type.RASTER_TILE_SERVICE -> Datasource.DatasourceType.RASTER_TILE_SERVICE
            com.raldelio.ondagocommon.model.Datasource.Type.MAPBOX_STYLE -> Datasource.DatasourceType.MAPBOX_STYLE
            com.raldelio.ondagocommon.model.Datasource.Type.GEOJSON -> Datasource.DatasourceType.GEOJSON
            com.raldelio.ondagocommon.model.Datasource.Type.EVOUALAJSON -> Datasource.DatasourceType.EVOUALAJSON
            com.raldelio.ondagocommon.model.Datasource.Type.EVOUALA_DATASOURCE -> Datasource.DatasourceType.EVOUALA_DATASOURCE
            com.raldelio.ondagocommon.model.Datasource.Type.VECTOR_TILES -> Datasource.DatasourceType.VECTOR_TILES
            else -> Datasource.DatasourceType.EMPTY
        }
        // If the geometry type is null or has no listed mapping, the target receives null rather
        // than a default.
        geometryType = convertGeometryType(datasource.geometryType)
        url = datasource.url
        mbtilesFileName = datasource.mbtilesFileName
        tileSize = datasource.tileSize
        imageFormat = datasource.imageFormat
        // These let-blocks assign only when the source value is non-null, so a missing filter or
        // template leaves the target's own initial value in place.
        datasource.filterPredicate?.let { filterPredicate = convertPredicate(it) }
        keepLocalCopy = datasource.isKeepLocalCopy
        datasource.titleTemplate?.let { titleTemplate = convertMultiValue(it) }
        datasource.descriptionTemplate?.let { descriptionTemplate = convertMultiValue(it) }
        shieldLabelId = datasource.shieldLabelId
        interactive = datasource.isInteractive
    }
}

/**
 * Object and layer types come in as lowercase string codes. A code that is not recognised becomes
 * null, not an error. For example, type "polygon" gives a null type, because only "path", "layer"
 * and "point" are accepted for type. The same "polygon" given as mapLayerType gives POLYGON.
 */
fun convertMapObject(mapObject: com.raldelio.ondagocommon.model.MapObject): MapObject {
    return MapObject().apply {
        name = convertMultiValue(mapObject.name)
        type = when (mapObject.type) {
            "path" -> MapObject.ObjectType.PATH
            "layer" -> MapObject.ObjectType.LAYER
            "point" -> MapObject.ObjectType.POINT
            else -> null
        }
        // A null mapLayerType stays null. An unknown code, such as "multipolygon" without the
        // underscore, also gives null.
        mapLayerType = mapObject.mapLayerType?.let {
            when (it) {
                "point" -> MapLayer.LayerType.POINT
                "line" -> MapLayer.LayerType.LINE
                "polygon" -> MapLayer.LayerType.POLYGON
                "multi_point" -> MapLayer.LayerType.MULTI_POINT
                "multi_line" -> MapLayer.LayerType.MULTI_LINE
                "multi_polygon" -> MapLayer.LayerType.MULTI_POLYGON
                else -> null
            }
        }
        datasourceId = mapObject.datasourceId
        sourceLayer = mapObject.sourceLayer
        // Each style predicate is converted in list order. When the source list is null, the
        // target list is not assigned at all, which is different from assigning an empty list.
        mapObject.stylePredicates?.let { stylePredicates = it.map { stylePredicate -> convertStylePredicate(stylePredicate) } }
        mapObject.selectedStylePredicates?.let { selectedStylePredicates = it.map { stylePredicate -> convertStylePredicate(stylePredicate) } }
        mapObject.datasourceFilterPredicate?.let { datasourceFilterPredicate = convertPredicate(it) }
    }
}

/**
 * The target wraps whatever map valuesByKey returns for the source value.
 */
fun convertMultiValue(multiValue: com.raldelio.ondagocommon.model.MultiValue<String>): com.zaltavik.models.MultiValue<String> {
    return com.zaltavik.models.MultiValue(multiValue.valuesByKey())
}

fun convertMapStyle(mapStyle: com.raldelio.ondagocommon.model.MapStyle): MapStyle {
    // A style without an id gets a random UUID. Converting the same id-less style twice therefore
    // produces two different ids.
    return MapStyle(mapStyle.id ?: UUID.randomUUID().toString()).apply {
        opacity = mapStyle.opacity
        strokeWidth = mapStyle.strokeWidth
        mapStyle.strokeColor?.let { strokeColor = convertColor(it) }
        // The pattern is copied element by element into a new Array<Number> of the same length.
        mapStyle.strokePattern?.let { strokePattern = Array<Number>(it.size) { i -> it[i] } }
        mapStyle.fillColor?.let { fillColor = convertColor(it) }
        // Radius is copied only when it is strictly positive. A radius of 0 or -1 leaves the
        // target's default radius untouched.
        if (mapStyle.radius > 0) {
            radius = mapStyle.radius
        }
        mapStyle.originOffset?.let { originOffset = convertPoint(it) }
        mapStyle.labelOriginOffset?.let { labelOriginOffset = convertPoint(it) }
        imageFileName = mapStyle.imageFileName
        selectedImageFileName = mapStyle.selectedImageFileName
        embeddedIconId = mapStyle.embeddedIconId
        mapStyle.size?.let { size = convertSize(it) }
        isScalableStrokeWidth = mapStyle.isScalableStrokeWidth
        // If getByValue finds no match for the source scalable value and returns null, the result
        // falls back to NOT_SPECIFIED.
        scalable = MapStyle.Scalable.getByValue(mapStyle.scalable) ?: MapStyle.Scalable.NOT_SPECIFIED
        textAlign = mapStyle.textAlign
        mapStyle.textColor?.let { textColor = convertColor(it) }
        mapStyle.textOutlineColor?.let { textOutlineColor = convertColor(it) }
        textOutlineWidth = mapStyle.textOutlineWidth
        fontSize = mapStyle.fontSize
        minZoom = mapStyle.minZoom
        maxZoom = mapStyle.maxZoom
        minOSMZoom = mapStyle.minOSMZoom
        maxOSMZoom = mapStyle.maxOSMZoom
        mapStyle.pulseStrokeColor?.let { pulseStrokeColor = convertColor(it) }
        pulseStrokeWidth = mapStyle.pulseStrokeWidth
        mapStyle.pulseStrokeFill?.let { pulseStrokeFill = convertColor(it) }
        isChipStatus = mapStyle.isChipStatus
    }
}

fun convertColor(color: com.raldelio.ondagocommon.model.Color): com.zaltavik.models.graphics.Color {
    return com.zaltavik.models.graphics.Color(
            red = color.red,
            green = color.green,
            blue = color.blue,
            alpha = color.alpha
    )
}

fun convertPoint(point: com.raldelio.ondagocommon.model.Point): com.zaltavik.models.map.Point {
    return com.zaltavik.models.map.Point(
            x = point.x,
            y = point.y
    )
}

fun convertSize(size: com.raldelio.ondagocommon.model.Size): com.zaltavik.models.graphics.Size {
    return com.zaltavik.models.graphics.Size(
            width = size.width.toDouble(),
            height = size.height.toDouble()
    )
}

/**
 * Conversion recurses through nested predicates, so a tree such as AND(EQUAL, OR(...)) is rebuilt
 * with the same depth and order. A null child list becomes an empty mutable list. The value is
 * read through getValue with a null argument.
 */
fun convertPredicate(predicate: com.raldelio.ondagocommon.model.Predicate): com.zaltavik.models.Predicate {
    return com.zaltavik.models.Predicate(
            fieldName = predicate.fieldName,
            operator = predicate.operator.let { convertOperator(it) },
            predicates = predicate.predicates?.map { convertPredicate(it) }?: mutableListOf(),
            value = predicate.getValue<Any>(null)
    )
}

fun convertOperator(operator: com.raldelio.ondagocommon.model.Predicate.Operator): com.zaltavik.models.Predicate.Operator {
    // This when has no else branch, so it must cover every source Operator. If a constant is added
    // to that enum, this function stops compiling until a mapping is added here.
    return when(operator) {
        com.raldelio.ondagocommon.model.Predicate.Operator.AND -> com.zaltavik.models.Predicate.Operator.AND
        com.raldelio.ondagocommon.model.Predicate.Operator.EQUAL -> com.zaltavik.models.Predicate.Operator.EQUAL
        com.raldelio.ondagocommon.model.Predicate.Operator.GREATER_THAN -> com.zaltavik.models.Predicate.Operator.GREATER_THAN
        com.raldelio.ondagocommon.model.Predicate.Operator.GREATER_THAN_OR_EQUAL -> com.zaltavik.models.Predicate.Operator.GREATER_THAN_OR_EQUAL
        com.raldelio.ondagocommon.model.Predicate.Operator.IN -> com.zaltavik.models.Predicate.Operator.IN
        com.raldelio.ondagocommon.model.Predicate.Operator.LESS_THAN -> com.zaltavik.models.Predicate.Operator.LESS_THAN
        com.raldelio.ondagocommon.model.Predicate.Operator.LESS_THAN_OR_EQUAL -> com.zaltavik.models.Predicate.Operator.LESS_THAN_OR_EQUAL
        com.raldelio.ondagocommon.model.Predicate.Operator.NOT -> com.zaltavik.models.Predicate.Operator.NOT
        com.raldelio.ondagocommon.model.Predicate.Operator.NOT_EQUAL -> com.zaltavik.models.Predicate.Operator.NOT_EQUAL
        com.raldelio.ondagocommon.model.Predicate.Operator.OR -> com.zaltavik.models.Predicate.Operator.OR
        com.raldelio.ondagocommon.model.Predicate.Operator.ALWAYS_TRUE -> com.zaltavik.models.Predicate.Operator.ALWAYS_TRUE
        com.raldelio.ondagocommon.model.Predicate.Operator.ALWAYS_FALSE -> com.zaltavik.models.Predicate.Operator.ALWAYS_FALSE
        com.raldelio.ondagocommon.model.Predicate.Operator.CONTAINS -> com.zaltavik.models.Predicate.Operator.CONTAINS
    }
}

/**
 * The filter predicate is passed straight to convertPredicate without a null check.
 */
fun convertStylePredicate(predicate: com.raldelio.ondagocommon.model.StylePredicate): StylePredicate {
    return StylePredicate(
            styleId = predicate.styleId,
            filterPredicate = convertPredicate(predicate.filterPredicate)
    )
}

fun convertGeometryType(geometryType: com.raldelio.ondagocommon.model.MapObject.GeometryType?): MapObject.GeometryType? {
    // Null input reaches the else branch and returns null, as does any source constant not listed.
    return when (geometryType) {
        com.raldelio.ondagocommon.model.MapObject.GeometryType.POINT -> MapObject.GeometryType.POINT
        com.raldelio.ondagocommon.model.MapObject.GeometryType.LINE -> MapObject.GeometryType.LINE
        com.raldelio.ondagocommon.model.MapObject.GeometryType.MULTI_POINT -> MapObject.GeometryType.MULTI_POINT
        com.raldelio.ondagocommon.model.MapObject.GeometryType.MULTI_LINE -> MapObject.GeometryType.MULTI_LINE
        com.raldelio.ondagocommon.model.MapObject.GeometryType.POLYGON -> MapObject.GeometryType.POLYGON
        com.raldelio.ondagocommon.model.MapObject.GeometryType.MULTI_POLYGON -> MapObject.GeometryType.MULTI_POLYGON
        else -> null
    }
}

/**
 * This converter runs in the opposite direction to the others. Only latitude and longitude are
 * passed, positionally, so any other field of the target Location keeps its constructor default.
 */
fun convertLocation(location: com.zaltavik.models.gps.Location): com.raldelio.ondagocommon.model.Location {
    return com.raldelio.ondagocommon.model.Location(
            location.latitude,
            location.longitude
    )
}
