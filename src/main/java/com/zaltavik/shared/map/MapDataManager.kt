/*
 * Tracks the loading state of a map's layers and data handlers and reports one combined status to
 * registered listeners. setup clears the adapter, swaps in the handlers of a new MapSpec and adds
 * its layers, while selectFeature and deselect push selection changes to the adapter's layers.
 * Each of these brackets its work between a busy value and IDLE on _mapDataStatus, whose setter
 * keeps a shared counter in work. updateCombinedStatuses then merges that value with the adapter's
 * own status into mapDataStatus, which notifies listeners whenever it changes.
 */
package com.zaltavik.shared.map

import com.zaltavik.mapengine.MapAdapter
import com.zaltavik.mapengine.MapControl
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.engine.Source
import com.zaltavik.models.map.handler.Handler
import com.zaltavik.models.utils.IndexedMultiValuedMap
import com.zaltavik.models.utils.MultiValuedMap
import com.zaltavik.models.utils.createPredicateToFilterData
import com.zaltavik.shared.basics.VectorHandler
import com.zaltavik.shared.system.Engine
import io.github.dellisd.spatialk.geojson.Feature
import korlibs.io.concurrent.atomic.KorAtomicInt
import korlibs.io.concurrent.atomic.incrementAndGet
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KClass

class MapDataManager() {

    /**
     * Handlers of the current MapSpec, keyed by handler class; only setup assigns it, so destroy
     * checks isInitialized before reading it.
     */
    private lateinit var handlers: MultiValuedMap<KClass<out Handler<*>>, Handler<*>>

    /**
     * Every status the adapter reports goes through setMapStatus, so map-side changes also
     * recompute mapDataStatus.
     */
    internal val mapAdapter: MapAdapter = MapAdapter(statusUpdateListener = object : MapAdapter.MapUpdateListener {
        override fun statusUpdate(status: MapControl.MapStatus) {
            setMapStatus(status)
        }
    })

    var mapDataStatus: MapDataStatus = MapDataStatus.UNLOADED
        /**
         * Listeners hear only real changes, with the previous value first; moving to UNLOADED
         * while work is still above zero throws instead of assigning.
         */
        private set(newStatus)  {
            if (newStatus == MapDataStatus.UNLOADED && work.value != 0) {
                throw Exception("MapDataManager: This state should never happen. The manager should not be UNLOADED if it still has work to do.")
            }
            if (field != newStatus) {
                val oldStatus = field
                field = newStatus
                for (listener in statusListeners) {
                    listener.statusUpdate(oldStatus,  newStatus)
                }
            }
        }
    enum class MapDataStatus {
        UNLOADED, LOADING_LAYERS, UPDATING_LAYERS, IDLE
    }

    interface MapDataUpdateListener {
        fun statusUpdate(oldStatus: MapDataStatus, status: MapDataStatus)
    }
    // Counts pending work; IDLE only takes effect once every started operation has finished.
    private var _mapDataStatus: MapDataStatus = MapDataStatus.UNLOADED
        set(newStatus) {
            // Example: setup's LOADING_LAYERS moves the count from 0 to 1, a nested selectFeature
            // moves it from 1 to 2, that call's IDLE brings it back to 1, and setup's IDLE brings
            // it to 0; UNLOADED only reads the count.
            val lastStatusCount = if (newStatus == MapDataStatus.IDLE) {
                work.addAndGet(-1)
            } else if (newStatus != MapDataStatus.UNLOADED) {
                work.incrementAndGet()
            } else {
                work.value
            }
            // Any non-IDLE value is stored at once, so in the nested case the field stays
            // UPDATING_LAYERS after the IDLE that leaves 1, and only the IDLE reaching 0 stores
            // IDLE.
            if (newStatus != MapDataStatus.IDLE || newStatus == MapDataStatus.IDLE && lastStatusCount == 0) {
                field = newStatus
                updateCombinedStatuses()
            }
        }
    /**
     * Last status reported by the adapter, merged with _mapDataStatus in updateCombinedStatuses.
     */
    private var mapStatus: MapControl.MapStatus = MapControl.MapStatus.UNLOADED

    private val statusListeners: MutableSet<MapDataUpdateListener> = mutableSetOf()
    /**
     * Atomic count of busy values minus IDLE values assigned to _mapDataStatus.
     */
    private val work = KorAtomicInt(0)

    /**
     * Unloads first so the adapter starts empty, then counts one unit of work, which the final
     * IDLE releases.
     */
    fun setup(mapSpec: MapSpec) {
        unload()
        _mapDataStatus = MapDataStatus.LOADING_LAYERS
        // Old handlers are removed from the engine's data manager only when the new spec holds a
        // different map instance; the same instance stays registered.
        if (::handlers.isInitialized && handlers !== mapSpec.handlers) {
            Engine.instance().dataManager.removeHandlers(handlers.values())
        }
        handlers = mapSpec.handlers
        val layers = mapSpec.mapLayers
        processNewLayers(handlers.values(), layers)
        _mapDataStatus = MapDataStatus.IDLE
    }

    /**
     * Selects the feature on each adapter layer bound to the datasource of the first vector
     * handler whose data contains it; with no matching handler or datasource nothing is selected,
     * yet the result is still true.
     */
    fun selectFeature(feature: Feature): Boolean {
        _mapDataStatus = MapDataStatus.UPDATING_LAYERS
        getHandlerForFeature(feature)?.datasource?.id?.let { id ->
                mapAdapter.getMapLayers(datasourceId = id).forEach { layer ->
                    layer.selectFeature(feature)
                }

        }
        _mapDataStatus = MapDataStatus.IDLE
        return true
    }

    fun deselect() {
        _mapDataStatus = MapDataStatus.UPDATING_LAYERS
        mapAdapter.getMapLayers().forEach { layer -> layer.deselect() }
        _mapDataStatus = MapDataStatus.IDLE
    }

    /**
     * Builds a predicate from the feature and returns the first vector handler whose source and
     * source layers yield a match in the map; returns null when there are no vector handlers or
     * the adapter has no map yet.
     */
    fun getHandlerForFeature(feature: Feature): Handler<*>? {
        val vectorHandlers = getVectorHandlers()
        if (vectorHandlers.isNotEmpty()) {
            val map = mapAdapter.map
            if (map != null) {
                val predicate = feature.createPredicateToFilterData()
                return vectorHandlers.firstOrNull {
                    val sourceRef = it.source
                    val sourceLayerRef = it.sourceLayers
                    map.getFeaturesFromSource(sourceRef, sourceLayerRef, predicate).isNotEmpty()
                }
            }
        }
        return null
    }

    /**
     * Unlike getHandlerForFeature, this checks every vector handler and queries each of its source
     * layers separately, collecting for each hit the adapter layers of that source whose
     * sourceLayer matches; the list is empty when nothing matches or no map exists.
     */
    fun getMapLayersForFeature(feature: Feature): List<MapLayer> {
        val list = mutableListOf<MapLayer>()
        val vectorHandlers = getVectorHandlers()
        if (vectorHandlers.isNotEmpty()) {
            val map = mapAdapter.map
            if (map != null) {
                val predicate = feature.createPredicateToFilterData()
                vectorHandlers.forEach { handler ->
                    val sourceRef = handler.source
                    val sourceLayerRefs = handler.sourceLayers
                    sourceLayerRefs.forEach { sourceLayerRef ->
                        val features = map.getFeaturesFromSource(sourceRef, listOf(sourceLayerRef), predicate)
                        if (features.isNotEmpty()) {
                            val layers = getVectorMapLayersFilteredBySourceLayer(sourceRef, sourceLayerRef)
                            list.addAll(layers)
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * The extension lives in MapSpec's companion object, so it needs the with(MapSpec) scope; it
     * reads handlers, which setup must have assigned.
     */
    fun getVectorHandlers(): List<VectorHandler> = with(MapSpec) { handlers.getVectorHandlers() }

    fun addMapDataStatusListener(listener: MapDataUpdateListener) {
        statusListeners.add(listener)
    }

    fun removeMapDataStatusListener(listener: MapDataUpdateListener) {
        statusListeners.remove(listener)
    }

    fun getVectorMapLayersFilteredBySourceLayer(source: Source, sourceLayer: String): List<MapLayer> =
        mapAdapter.getMapLayersForSource(source).filter { it.sourceLayer == sourceLayer }

    /**
     * Clears all adapter layers and records UNLOADED without changing the work count.
     */
    fun unload() {
        mapAdapter.clear()
        _mapDataStatus = MapDataStatus.UNLOADED
    }

    /**
     * The listener set is cleared last, so listeners still hear the status changes that unload
     * causes.
     */
    fun destroy() {
        unload()
        // Removes the handlers only if setup has run.
        if (::handlers.isInitialized) {
            Engine.instance().dataManager.removeHandlers(handlers.values())
        }
        statusListeners.clear()
    }

    private fun processNewLayers(handlers: List<Handler<*>>, mapLayers: IndexedMultiValuedMap<String, MapLayer>) {
        // runBlocking holds the calling thread until the suspending addLayers completes, so
        // setup's IDLE comes after the layers are added.
        runBlocking { mapAdapter.addLayers(mapLayers) }
    }

    private fun setMapStatus(value: MapControl.MapStatus) {
        mapStatus = value
        updateCombinedStatuses()
    }

    private fun updateCombinedStatuses() {
        // Busy internal values win whatever the map reports. IDLE and UNLOADED appear only when
        // the adapter reports the same state; otherwise the previous combined value is kept.
        // Example: an internal IDLE while the adapter reports anything other than IDLE leaves the
        // earlier LOADING_LAYERS in place until the adapter reports IDLE.
        mapDataStatus = when {
            _mapDataStatus == MapDataStatus.LOADING_LAYERS -> MapDataStatus.LOADING_LAYERS
            _mapDataStatus == MapDataStatus.UPDATING_LAYERS -> MapDataStatus.UPDATING_LAYERS
            _mapDataStatus == MapDataStatus.IDLE && mapStatus == MapControl.MapStatus.IDLE -> MapDataStatus.IDLE
            _mapDataStatus == MapDataStatus.UNLOADED && mapStatus == MapControl.MapStatus.UNLOADED -> MapDataStatus.UNLOADED
            else -> mapDataStatus
        }
    }
}
