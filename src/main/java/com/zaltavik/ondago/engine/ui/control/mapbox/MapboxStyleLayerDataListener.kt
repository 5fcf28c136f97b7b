package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.NewMapControlLayerDataListener
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.StyleHandledCallback
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

/**
 * Listens for a layer backed by a whole Mapbox style URL. Making the layer visible swaps the map's
 * style through the map control. Data, style, needed-layer and invalidate calls are accepted and
 * ignored.
 */
class MapboxStyleLayerDataListener(val mapControl: MapboxMapControlImpl, val mapboxMap: MapboxMap, val mapboxStyleLayer: MapboxStyleLayer): NewMapControlLayerDataListener {
    override fun handleVisibility(visible: Boolean) {
        // Only becoming visible acts; hiding does nothing, so the applied style stays in place.
        if (visible) {
            // The style is built from the layer's URI and handed to implementStyle wrapped in a
            // CustomStyle, together with the map it belongs to.
            mapControl.implementStyle(MapboxMapControlImpl.CustomStyle(mapboxMap, Style.Builder().fromUri(mapboxStyleLayer.url)))
        }
    }

    override fun handleData(data: MutableList<GeoJSONFeature>?) {
    }

    override fun handleStyles(addedStyles: MutableList<NewMapControlStyle>?, removedStyles: MutableList<NewMapControlStyle>?, callback: StyleHandledCallback?) {
    }

    override fun handleStyleNeededLayers(fillLayerNeeded: Boolean, strokePatternStrings: MutableList<String>?) {
    }

    override fun invalidate() {
    }
}
