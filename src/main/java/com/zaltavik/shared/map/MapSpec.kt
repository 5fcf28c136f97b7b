/*
 * Holds a map's layers, its handlers keyed by handler class and its named style collections, with
 * a lookup for the vector handlers.
 */
package com.zaltavik.shared.map

import com.zaltavik.mapengine.style.MapStyleCollection
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.handler.Handler
import com.zaltavik.models.utils.IndexedMultiValuedMap
import com.zaltavik.models.utils.MultiValuedMap
import com.zaltavik.shared.basics.VectorHandler
import kotlin.reflect.KClass

data class MapSpec(
    val mapLayers: IndexedMultiValuedMap<String, MapLayer>,
    val handlers: MultiValuedMap<KClass<out Handler<*>>, Handler<*>>,
    val styles: Map<String, MapStyleCollection>,
) {
    companion object {
        /**
         * Looks up only the exact VectorHandler::class key and returns an empty list when that key
         * is absent or the cast fails.
         */
        fun MultiValuedMap<KClass<out Handler<*>>, Handler<*>>.getVectorHandlers(): List<VectorHandler> =
            get(VectorHandler::class)?.toList() as? List<VectorHandler> ?: emptyList()
    }
}
