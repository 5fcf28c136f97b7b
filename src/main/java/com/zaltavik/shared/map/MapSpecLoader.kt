/*
 * Builds a MapSpec from map objects, datasources and styles. setup stores the inputs and creates a
 * MapStyleExtractor, and loadMapSpec then runs the build inside a Promise. The build converts
 * every style once into a shared style map. For each datasource it collects the objects that point
 * to it, gets a vector handler, and turns each collected object into a MapLayer keyed by the
 * object's position in the list. The layers are then reordered by that position and grouped by
 * source id, and the handlers are grouped by handler class.
 */
package com.zaltavik.shared.map

import com.zaltavik.mapengine.source.VectorSource
import com.zaltavik.mapengine.style.MapStyleCollection
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.map.MapStyle
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.handler.Handler
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.utils.IndexedMultiValuedMap
import com.zaltavik.models.utils.indexedMultiValuedMapOf
import com.zaltavik.models.utils.multiValuedMapOf
import com.zaltavik.shared.system.Engine
import kotlin.reflect.KClass

class MapSpecLoader {
    private var mapBundleId: String? = null
    /**
     * These lateinit fields are assigned only in setup, so any read before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapObjects: List<MapObject>
    private lateinit var datasources: List<Datasource>
    private lateinit var mapStyles: List<MapStyle>
    private lateinit var mapStyleExtractor: MapStyleExtractor

    fun setup(mapBundleId: String?, mapObjects: List<MapObject>, datasources: List<Datasource>,
              mapStyles: List<MapStyle>, baseOSMZoom: Int) {
        this.mapBundleId = mapBundleId
        this.mapObjects = mapObjects
        this.datasources = datasources
        this.mapStyles = mapStyles
        // On iOS, bitmaps are scaled by the device screen scale; on every other system the factor
        // is 1.
        this.mapStyleExtractor = MapStyleExtractor(
            fileManager = Engine.instance().fileManager,
            baseOSMZoom = baseOSMZoom,
            scaleFactor = if (Engine.instance().environment.operatingSystem.isiOS) (
                    Engine.instance().environment.deviceScreenScale
            ) else 1f,
        )
    }

    fun loadMapSpec(): Promise<MapSpec> {
        // bundleMapSpec runs inside the promise's block and its result is passed to resolve, so
        // setup must already have been called.
        return Promise { resolver -> resolver.resolve(bundleMapSpec()) }
    }

    private fun bundleMapSpec(): MapSpec {
        val bundledStyles = extractStyles()

        // Keys are indices into mapObjects, and those indices later fix the layer order across all
        // datasources.
        var acceptedLayersDefinitions = mutableMapOf<Int, MapLayer>()
        // Handlers are keyed by their runtime class, so several datasources can add handlers under
        // the same class key.
        val dataHandlers = multiValuedMapOf<KClass<out Handler<*>>, Handler<*>>()

        for (datasource in this.datasources) {
            val mapObjectsMap = mutableMapOf<Int, MapObject>()
            var sourceLayers = mutableSetOf<String>()
            for ((index, mapObject) in this.mapObjects.withIndex()) {
                // An object joins only if it names this datasource and a layer type can be worked
                // out; a datasource with no such object gets no handler at all.
                if (mapObject.datasourceId == datasource.id && (extractType(mapObject, datasource) != null)) {
                    mapObject.sourceLayer?.let { sourceLayers.add(it) }
                    mapObjectsMap[index] = mapObject
                }
            }

            if (mapObjectsMap.isNotEmpty()) {
                val handler: Handler<VectorSource>?
                when (datasource.type) {
                    // Only vector tile datasources get a handler; for any other type the handler
                    // stays null and the matched objects are dropped.
                    Datasource.DatasourceType.VECTOR_TILES -> {
                        handler = Engine.instance().dataManager.createVectorHandler(
                            datasource,
                            mapBundleId,
                            Engine.instance().fileManager.bundlesInstallationPath(),
                            sourceLayers.toList()
                        )
                    }
                    else -> handler = null
                }

                handler?.let {
                    // The !! holds because only objects with a non-null type were put in
                    // mapObjectsMap; every layer shares the handler's source and the same full
                    // style map.
                    val indexedLayerMapper = mapObjectsMap.mapValues { layer ->
                        MapLayer(
                            type = extractType(layer.value, datasource)!!,
                            name = layer.value.name,
                            source = handler.source,
                            datasourceFilterPredicate = layer.value.datasourceFilterPredicate,
                            stylePredicates = layer.value.stylePredicates,
                            selectedStylePredicates = layer.value.selectedStylePredicates,
                            styles = bundledStyles,
                            sourceLayer = layer.value.sourceLayer,
                        )
                    }
                    (acceptedLayersDefinitions).putAll(indexedLayerMapper)
                    dataHandlers.put(handler::class, handler)
                }
            }
        }

        val sortedLayersDefinitions = sortAcceptedLayersDefinitions(
            acceptedLayersDefinitions = acceptedLayersDefinitions
        )

        return MapSpec(
            mapLayers = sortedLayersDefinitions,
            handlers = dataHandlers,
            styles = bundledStyles,
        )
    }

    // Orders the layers by the index of their map object, grouped by source id.
    private fun sortAcceptedLayersDefinitions(
        acceptedLayersDefinitions: Map<Int, MapLayer>
    ): IndexedMultiValuedMap<String, MapLayer> {
        val sorted = indexedMultiValuedMapOf<String, MapLayer>()
        // Sorting the indices restores the order of mapObjects: with objects 0 and 2 on datasource
        // A and object 1 on B, A's layers are added first, yet they are put in the order 0, 1, 2.
        for (i in acceptedLayersDefinitions.keys.sorted()) {
            acceptedLayersDefinitions[i]?.let { layerDefinition ->
                sorted.put(layerDefinition.source.id, layerDefinition)
            }
        }
        return sorted
    }

    /**
     * Picks the layer type in three steps: the object's own type first, then the datasource
     * geometry with single and multi shapes sharing a type, then the id-based guess.
     */
    private fun extractType(mapObject: MapObject, datasource: Datasource): MapLayer.LayerType? {
        val type: MapLayer.LayerType?
        if (mapObject.mapLayerType != null) {
            type = mapObject.mapLayerType!!
        } else if (datasource.geometryType != null) {
            when (datasource.geometryType) {
                MapObject.GeometryType.POINT, MapObject.GeometryType.MULTI_POINT -> {
                    type = MapLayer.LayerType.POINT
                }
                MapObject.GeometryType.LINE, MapObject.GeometryType.MULTI_LINE -> {
                    type = MapLayer.LayerType.LINE
                }
                MapObject.GeometryType.POLYGON, MapObject.GeometryType.MULTI_POLYGON -> {
                    type = MapLayer.LayerType.POLYGON
                }
                null -> type = null
            }
        } else {
            // Without a geometry type, guess it from the datasource id
            if (datasource.id.contains("trail") == true) {
                type = MapLayer.LayerType.LINE
            } else if (datasource.id.contains("poi") == true) {
                type = MapLayer.LayerType.POINT
            } else {
                type = null
            }
        }
        return type
    }

    private fun extractStyles(): MutableMap<String, MapStyleCollection> {
        val bundledStyles = mutableMapOf<String, MapStyleCollection>()
        // Each style is stored under its id, so a later style with a duplicate id replaces an
        // earlier one.
        for (style in this.mapStyles) {
            val styleId = style.id
            bundledStyles[styleId] = mapStyleExtractor.convertToMapStyleCollection(style)
        }
        return bundledStyles
    }
}
