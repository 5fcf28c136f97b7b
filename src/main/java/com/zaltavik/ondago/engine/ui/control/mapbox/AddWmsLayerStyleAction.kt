/*
 * Shows a WMS layer as raster tiles fetched from its tileset URL, and connects its data listener
 * so that only visibility changes take effect. The raster source and the raster layer both use
 * wmsLayer.id as their id. The layer is inserted below the reference layer when one is set.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.raldelio.ondagocommon.ui.control.newmap.WMSLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet

internal class AddWmsLayerStyleAction(private val wmsLayer: WMSLayer, private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {

    override fun invoke(style: Style) {
        // Every WMS tileset gets the same fixed name. The scheme and tile size come from wmsLayer.
        val tileSet = TileSet("tileset", wmsLayer.tilesetUrl)
        tileSet.scheme = wmsLayer.scheme
        val rasterSource = RasterSource(wmsLayer.id, tileSet, wmsLayer.tileSize)
        // The source is added to the style before the layer, because the layer refers to it by id.
        style.addSource(rasterSource)
        val wmsStyledLayer = RasterLayer(wmsLayer.id, rasterSource.id)
        wmsStyledLayer.setProperties(PropertyFactory.rasterOpacity(wmsLayer.opacity))
        wmsStyledLayer.setProperties(PropertyFactory.visibility(if (wmsLayer.isVisible) Property.VISIBLE else Property.NONE))
        // If a reference layer id is set, the raster goes just below it; otherwise it goes on top
        // of the style.
        if (mapControl.mapboxReferenceLayerId != null) {
            style.addLayerBelow(wmsStyledLayer, mapControl.mapboxReferenceLayerId!!)
        } else {
            style.addLayer(wmsStyledLayer)
        }
        wmsLayer.setDataListener(object : NewMapControlLayer.NewMapControlLayerDataListener {
            // Data, invalidation and style events do nothing for this layer, because its tiles
            // come only from the URL.
            override fun invalidate() {}
            override fun handleStyleNeededLayers(fillLayerNeeded: Boolean, strokePatternStrings: List<String>) {}
            override fun handleStyles(addedStyles: List<NewMapControlStyle>, removedStyles: List<NewMapControlStyle>, callback: NewMapControlLayer.StyleHandledCallback?) {}
            override fun handleData(data: List<GeoJSONFeature>?) {}
            // Sets visibility directly on the captured layer object, without going through
            // getMapStyle.
            override fun handleVisibility(visible: Boolean) {
                if (visible)
                    wmsStyledLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                else
                    wmsStyledLayer.setProperties(PropertyFactory.visibility(Property.NONE))
            }
        })
    }
}
