/*
 * Drives map loading: setup configures a MapSpecLoader and loads a MapSpec asynchronously, and on
 * success the spec is stored and handed to a MapDataManager that owns the map adapter.
 */
package com.zaltavik.shared.map

import com.zaltavik.mapengine.MapAdapter
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.map.MapStyle
import com.zaltavik.models.map.datasource.Datasource

class MapLoader {

    private lateinit var mapSpec: MapSpec

    private val mapDataManager = MapDataManager()
    private val mapSpecLoader = MapSpecLoader()

    fun getMapDataManager(): MapDataManager = mapDataManager

    fun setup(
        mapBundleId: String?,
        mapObjects: List<MapObject>,
        datasources: List<Datasource>,
        mapStyles: List<MapStyle>,
        baseOSMZoom: Int
    ) {
        mapSpecLoader.setup(mapBundleId, mapObjects, datasources, mapStyles, baseOSMZoom)
        loadMapSpec()
    }

    internal fun getAdapterForTheMap(): MapAdapter {
        return mapDataManager.mapAdapter
    }

    /**
     * Reuses the stored spec; calling this before any spec has loaded throws, because mapSpec is
     * lateinit.
     */
    fun reload() {
        return initiateMapLoad()
    }

    fun destroy() {
        mapDataManager.destroy()
    }

    /**
     * Errors are only printed, so mapSpec stays as it was and no load starts.
     */
    private fun loadMapSpec() {
        mapSpecLoader.loadMapSpec()
            .then {
                mapSpec = it!!
                initiateMapLoad()
            }.error {
                println("Error while loading map spec: $it")
            }
    }

    private fun initiateMapLoad() {
        mapDataManager.setup(mapSpec)
    }
}
