package com.zaltavik.mapengine

// The older inner class MapboxLayerCollection of MapControl, kept verbatim. MapControl.2.kt
// declares the current MapboxLayerCollection under the same name, and this older one uses layer
// and engine members that the current MapLayer and MapControl engines no longer have
// (fillOptions, lineOptions, symbolOptions, polygons, lines, symbols, minZoom, maxZoom,
// disable, reEnable, integrate, layerSource, SublayerCollection, GisApplication), so it cannot
// compile inside MapControl any more.

import com.zaltavik.models.map.MapLayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
    private inner class MapboxLayerCollection(private val originalLayer: MapLayer) {
        private val sublayers = SublayerCollection()
        /**
         * Each engine slot is a Ref.ObjectRef so that the creation work units (FillLayerCreation
         * and the others) can write the new engine layer into the same holder this collection
         * reads from.
         */
        private val fillLayer: Ref.ObjectRef<FillLayerEngine?> = Ref.ObjectRef()
        private val lineLayer: Ref.ObjectRef<LineLayerEngine?> = Ref.ObjectRef()
        private val symbolLayer: Ref.ObjectRef<SymbolLayerEngine?> = Ref.ObjectRef()
        private var minZoom: Int = if (originalLayer.minZoom < MIN_ZOOM) MIN_ZOOM else originalLayer.minZoom
        private var maxZoom: Int = if (originalLayer.maxZoom > MAX_ZOOM) MAX_ZOOM else originalLayer.maxZoom
        internal val operationLock = 0

        fun disable(mapController: MapController?) {
            GisApplication.runOnDrawFrame {
                fillLayer.element?.disable()
                lineLayer.element?.disable()
                symbolLayer.element?.disable()
            }
        }

        fun reEnable(mapController: MapController?) {
            GisApplication.runOnDrawFrame {
                fillLayer.element?.reEnable()
                lineLayer.element?.reEnable()
                symbolLayer.element?.reEnable()
            }
        }

        fun setId(layerId: String?) {
            // A null id throws here and leaves the original id unchanged.
            originalLayer.id = layerId!!
        }

        /**
         * Updates the collection's individual Mapbox layers based on the differences between
         * the original and the modified(newLayer) map layer sublayers
         *
         * @param newLayer  new layer to compare with original to find any relevant changes
         */
        fun update(newLayer: MapLayer) {
            // These booleans will determine if mapbox layers need to be removed from the map
            var resetFillLayer = false
            var resetLineLayer = false
            // Set the new X mapbox layer source property
            fillLayer.element?.layerSource = newLayer.fillOptions!!.source
            lineLayer.element?.layerSource = newLayer.lineOptions!!.source
            symbolLayer.element?.layerSource = newLayer.symbolOptions!!.source
            // Update the layers (and add/remove) individually based on the differences between the
            // originalLayer and newLayer sublayers
            if (newLayer.polygons!!.size == 0) {
                if (sublayers.polygonLayers.size != 0) {
                    resetFillLayer = true
                    sublayers.polygonLayers.clear()
                }
            } else {
                fillLayer.element?.integrate(sublayers.polygonDifferences(newLayer.polygons!!.toMutableList()))
            }
            // A null line list is not treated as empty here, so it reaches the else branch.
            if (newLayer.lines?.size == 0) {
                if (sublayers.lineLayers.size != 0) {
                    resetLineLayer = true
                    sublayers.lineLayers.clear()
                }
            } else {
                lineLayer.element?.integrate(sublayers.lineDifferences(newLayer.lines!!.toMutableList()))
            }
            // Symbols are always integrated, even when the list is empty, so the symbol layer is
            // never reset by update.
            symbolLayer.element?.integrate(sublayers.symbolDifferences(newLayer.symbols!!.toMutableList()))
            // If the layers' sublayers were completely removed, set the associated mapbox layer to null
            if (resetFillLayer) {
                fillLayer.element = null
            }
            if (resetLineLayer) {
                lineLayer.element = null
            }
        }

        fun remove(mapController: MapController?) {
            // Each engine layer is destroyed and then its slot cleared on the draw frame, so later
            // calls see null and skip it.
            GisApplication.runOnDrawFrame {
                fillLayer.element?.destroy()
                fillLayer.element = null
                lineLayer.element?.destroy()
                lineLayer.element = null
                symbolLayer.element?.destroy()
                symbolLayer.element = null
            }
        }

        fun overrideLayerId(defaultId: String?): String =
            runBlocking { originalLayer.id!! }

        /**
         * The result lies between MIN_ZOOM and the current maxZoom. For example, with maxZoom 14,
         * passing 18 gives 14. When MIN_ZOOM exceeds maxZoom, maxZoom wins because it is applied
         * last.
         */
        fun overrideMinZoom(minZoom: Int) {
            var tempZoom = minZoom
            tempZoom = if (tempZoom < MIN_ZOOM) MIN_ZOOM else tempZoom
            this.minZoom = if (tempZoom > maxZoom) maxZoom else tempZoom
        }

        /**
         * The result lies between the current minZoom and MAX_ZOOM, with minZoom applied last.
         */
        fun overrideMaxZoom(maxZoom: Int) {
            var tempZoom = maxZoom
            tempZoom = if (tempZoom > MAX_ZOOM) MAX_ZOOM else tempZoom
            this.maxZoom = if (tempZoom < minZoom) minZoom else tempZoom
        }

        fun getFillLayer(): FillLayerEngine? {
            return fillLayer.element
        }

        fun setFillLayer(fillLayer: FillLayerEngine?) {
            this.fillLayer.element = fillLayer
        }

        fun getLineLayer(): LineLayerEngine? {
            return lineLayer.element
        }

        fun setLineLayer(lineLayer: LineLayerEngine?) {
            this.lineLayer.element = lineLayer
        }

        fun getSymbolLayer(): SymbolLayerEngine? {
            return symbolLayer.element
        }

        fun setSymbolLayer(symbolLayer: SymbolLayerEngine?) {
            this.symbolLayer.element = symbolLayer
        }

        /**
         * Sources are listed in fill, line, symbol order without duplicates. For example, if fill
         * and symbol both use "roads" and line uses "rails", the result is ["roads", "rails"].
         */
        fun getLayerSources(): List<String> {
            val layerSources: MutableList<String> = ArrayList()
            if (fillLayer.element != null && !layerSources.contains(fillLayer.element!!.getLayerSource())) {
                layerSources.add(fillLayer.element!!.getLayerSource())
            }
            if (lineLayer.element != null && !layerSources.contains(lineLayer.element!!.getLayerSource())) {
                layerSources.add(lineLayer.element!!.getLayerSource())
            }
            if (symbolLayer.element != null && !layerSources.contains(symbolLayer.element!!.getLayerSource())) {
                layerSources.add(symbolLayer.element!!.getLayerSource())
            }
            return layerSources
        }

        fun getOriginalLayer(): MapLayer? {
            return originalLayer
        }

        fun getMinZoom(): Int {
            return minZoom
        }

        fun getMaxZoom(): Int {
            return maxZoom
        }
    }
