/*
 * Gives the shared layer a JSON view of the installed map bundles. The bundle list comes from the
 * engine's map bundle datasource, reached through the application singleton. Each bundle becomes a
 * map holding its id, its name and one image URL.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.model.MapBundle
import com.raldelio.ondagocommon.network.NetworkUrl
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.MapBundleDatasourceBridge

class MapBundleDatasourceBridgeImpl : MapBundleDatasourceBridge {

    override fun loadDownloadedMapBundlesAsJSON(): List<JSONMap> {
        val localMapBundles: List<MapBundle> = OndagoApplication.sharedInstance().getEngine()
                .mapBundleDatasource().loadInstalledBundlesLocalFile()

        val jsonMapBundles = localMapBundles.map { localMapBundle ->
            val urlObject: Any? = if (localMapBundle.backgroundImageUrl != null) {
                localMapBundle.backgroundImageUrl
            } else if (localMapBundle.iconImageUrl != null) {
                (localMapBundle.iconImageUrl["2x"] as NetworkUrl).toJSONCompatibleValue()
            } else {
                null
            }

            // SimpleJSONMap takes alternating keys and values here; a null name gives a null
            // "name" value.
            SimpleJSONMap(
                    "id",
                    localMapBundle.id,
                    "name",
                    localMapBundle.name?.toJSONMap()?.toMap()?.let { SimpleJSONMap(it) },
                    "imageUrl",
                    urlObject
            )
        }

        // The result keeps the datasource's order, and an empty bundle list gives an empty list.
        return jsonMapBundles
    }
}
