/*
 * Creates vector handlers, keeps the ones that start, and finds or removes stored handlers by
 * element or by source. Lookups scan storedHandlers in insertion order and return the first match.
 * Removal destroys a handler before dropping it from the list.
 */
package com.zaltavik.shared.basics

import com.zaltavik.models.basics.Element
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.engine.Source
import com.zaltavik.models.map.handler.Handler
import com.zaltavik.shared.system.Engine

class DataManager {

    private val storedHandlers: MutableList<Handler<*>> = mutableListOf()

    fun createVectorHandler(datasource: Datasource,
                            mapBundleId: String?,
                            bundlesInstallationPath: String,
                            sourceLayers: List<String>)
    : VectorHandler? {

        val handler = VectorHandler(datasource, mapBundleId, bundlesInstallationPath, sourceLayers, Engine.instance().applicationConfiguration.localHttpServerPort)
        // A handler that fails to start is destroyed and never stored, and the caller gets null.
        val success = handler.start()
        if (success) {
            storedHandlers.add(handler)
            return handler
        } else {
            handler.destroy()
            return null
        }
    }

    fun findHandlerForFeature(element: Element): Handler<*>? {
        for (handler in storedHandlers) {
            if (element.from(handler)) {
                return handler
            }
        }
        return null
    }

    fun findHandlersForFeatures(elements: List<Element>): List<Handler<*>>{
        val handlers = mutableListOf<Handler<*>>()
        elements.forEach {
            val handler = findHandlerForFeature(it)
            // Keeps each handler once, in the order of the first element that maps to it. Elements
            // with no handler are skipped.
            if (handler != null && !handlers.contains(handler)){
                handlers.add(handler)
            }
        }
        return handlers
    }

    fun findHandlerForSource(source: Source): Handler<*>? {
        for (handler in storedHandlers) {
            if (source == handler.source) {
                return handler
            }
        }
        return null
    }

    fun removeHandler(handler: Handler<*>) {
        removeHandlers(listOf(handler))
    }

    fun removeHandlers(handlers: List<Handler<*>>) {
        for (handler in handlers) {
            // A handler not in storedHandlers is still destroyed, and remove on it does nothing.
            handler.destroy()
            storedHandlers.remove(handler)
        }
    }

    companion object {
        /**
         * Maps handlers to their sources and keeps their order and count.
         */
        fun List<Handler<*>>.getSources(): List<com.zaltavik.models.map.engine.Source> {
            return map {
                it.source
            }
        }
    }
}
