/*
 * Keeps an ordered list of map layers, grouped by source id, and reports each change to an
 * optional LayerUpdates listener. Changes go through a coroutine mutex: layers can be appended,
 * inserted above or below a reference layer, moved, or removed. Every change that succeeds is
 * reported with the layer's resulting overall position. Assigning a listener replays all current
 * layers to it in order.
 */
package com.zaltavik.mapengine

import com.zaltavik.models.Predicate
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.engine.Source
import com.zaltavik.models.utils.IndexedMultiValuedMap
import com.zaltavik.models.utils.indexedMultiValuedMapOf
import com.zaltavik.models.utils.getSources
import com.zaltavik.models.utils.toInt

import io.github.dellisd.spatialk.geojson.Feature

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MapAdapter(statusUpdateListener: MapUpdateListener) {
    constructor(
        mapLayers: IndexedMultiValuedMap<String, MapLayer>,
        statusUpdateListener: MapUpdateListener
    ) : this(statusUpdateListener) {
        // Copies the given layers without any notification, since no listener can be set yet.
        this.mapLayers.putAll(mapLayers)
    }

    val mapUpdateListener: MapUpdateListener = statusUpdateListener

    private val mapLayers: IndexedMultiValuedMap<String, MapLayer> = indexedMultiValuedMapOf()

    private val mapLayersMutex = Mutex()

    var layerListener: LayerUpdates? = null
        set(value) {
            field = value

            if (value != null) {
                // Blocks the calling thread until the lock is free, then sends every existing
                // layer in index order so the new listener starts in step with the adapter.
                runBlocking {
                    mapLayersMutex.withLock {
                        mapLayers.forEachIndexed { index, mapLayer ->
                            value.add(index, mapLayer)
                        }
                    }
                }
            }
        }

    var map: Map? = null

    val mapSources: List<Source>
        get() = getMapLayers().getSources()

    fun getMapLayers(datasourceId: String? = null): List<MapLayer> {
        return if (datasourceId != null) {
            // An unknown source id gives an empty list rather than null; both branches return a
            // separate list.
            mapLayers.get(datasourceId)?.toList() ?: listOf()
        } else {
            mapLayers.toList()
        }
    }

    fun getMapLayersForSource(source: Source) = getMapLayers(source.id)

    suspend fun addLayer(mapLayer: MapLayer) = addLayers(listOf(mapLayer))
    suspend fun addLayers(newMapLayers: List<MapLayer>): Boolean {
        return mapLayersMutex.withLock {
            // A rejected put does not stop the loop: later layers are still added, and each
            // accepted layer is reported at the last index, size - 1.
            newMapLayers.fold(true) { result, mapLayer ->
                val layerAdded = mapLayers.put(mapLayer.source.id, mapLayer)

                if (layerAdded) {
                    layerListener?.add(mapLayers.size - 1, mapLayer)
                }

                // The result is true only if every put succeeded; with three layers where the
                // second is rejected, two are added and false is returned.
                result and layerAdded
            }
        }
    }

    suspend fun addLayerAbove(refLayer: MapLayer, mapLayer: MapLayer) =
        addOrMoveLayer(true, refLayer, mapLayer)

    suspend fun addLayerBelow(refLayer: MapLayer, mapLayer: MapLayer) =
        addOrMoveLayer(false, refLayer, mapLayer)

    suspend fun moveLayerAbove(refLayer: MapLayer, mapLayerToMove: MapLayer) =
        addOrMoveLayer(true, refLayer, mapLayerToMove)

    suspend fun moveLayerBelow(refLayer: MapLayer, mapLayerToMove: MapLayer) =
        addOrMoveLayer(false, refLayer, mapLayerToMove)

    suspend fun removeLayer(mapLayer: MapLayer) = removeLayers(listOf(mapLayer))
    suspend fun removeLayers(newMapLayers: List<MapLayer>) {
        mapLayersMutex.withLock {
            newMapLayers.forEach { mapLayer ->
                if (mapLayers.remove(mapLayer)) {
                    layerListener?.remove(mapLayer)
                }
            }
        }
    }

    fun hasLayers(): Boolean {
        return getMapLayers().isNotEmpty()
    }

    /**
     * Remove all [MapLayer] from this [MapAdapter]
     */
    fun clear() {
        runBlocking {
            // Takes a snapshot of the current layers, then removes them one at a time, so the
            // listener gets one remove call per layer.
            getMapLayers().toList().let { removeLayers(it) }
        }
    }

    fun showLayer(layerId: String) {
        setLayerVisibility(layerId, true)
    }

    fun hideLayer(layerId: String) {
        setLayerVisibility(layerId, false)
    }

    private fun setLayerVisibility(layerId: String, visible: Boolean) {
        // Prefix match, so hiding "roads" also hides "roads-labels".
        val layers = mapLayers.filter { it.layerId.startsWith(layerId) }
        layers.forEach { it.visible = visible }
    }

    private suspend fun addOrMoveLayer(above: Boolean, refLayer: MapLayer, mapLayerToMove: MapLayer): Boolean {
        return mapLayersMutex.withLock {
            // Leaves everything unchanged and returns false when the reference layer is not in the
            // adapter.
            if (mapLayers.indexOf(refLayer) < 0) {
                false
            } else {
                // The reference index is read again after this removal, so a layer moved from
                // before the reference keeps its offset: with [A,B,C], moving A relative to C
                // finds C at index 1 of [B,C], not 2.
                val layerExist = mapLayers.remove(mapLayerToMove)
                mapLayers.put(mapLayerToMove.source.id, mapLayers.indexOf(refLayer) + above.toInt(), mapLayerToMove)
                // An existing layer is reported as a move and a new one as an add, both with its
                // final index.
                if (layerExist) {
                    layerListener?.move(mapLayers.indexOf(mapLayerToMove), mapLayerToMove)
                } else {
                    layerListener?.add(mapLayers.indexOf(mapLayerToMove), mapLayerToMove)
                }
                true
            }
        }
    }

    interface LayerUpdates {
        fun add(position: Int, mapLayer: MapLayer)
        fun remove(mapLayer: MapLayer)
        fun move(position: Int, mapLayer: MapLayer)
        fun setVisibility(mapLayer: MapLayer, visible: Boolean)
    }

    interface Map {
        fun getFeaturesFromSource(
            source: Source,
            sourceLayerIds: List<String>?,
            filter: Predicate?
        ): List<Feature>
    }

    interface MapUpdateListener {
        fun statusUpdate(status: MapControl.MapStatus)
    }
}
