package com.zaltavik.shared.bridge

import com.zaltavik.models.json.JSONMap

/** The MapBundleDatasourceBridge is the bridge managing access to the local storage.
 *
 */
interface MapBundleDatasourceBridge {

    /**
     * Loads and returns all the downloaded map bundles (as JSON).
     */
    fun loadDownloadedMapBundlesAsJSON(): List<JSONMap>
}
