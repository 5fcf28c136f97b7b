/*
 * Adds a raster tile layer to a loaded Mapbox style, running when invoked with that style. It
 * chooses a source form, builds a raster layer with the tile layer's opacity and visibility, and
 * attaches a listener for later visibility changes. It then inserts the layer, below the control's
 * reference layer when one is set.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.NewMapControlLayerDataListener
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.StyleHandledCallback
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer
import com.raldelio.ondagocommon.ui.tile.MapboxTileProvider
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R

internal class RasterTileLayerStyleHandler(private val tileLayer: RasterTileLayer, private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {
    override fun invoke(style: Style) {
        var source: RasterSource
        // The Mapbox source path is taken only when the access token string resource is non-empty.
        val hasMapboxAccessToken = !OndagoApplication.sharedInstance().applicationContext.getString(R.string.mapbox_access_token).equals("")
        if (tileLayer.tileProvider is MapboxTileProvider && hasMapboxAccessToken) {
            // Here the tileset URL is passed as the source's TileJSON URI.
            source = RasterSource(tileLayer.id, tileLayer.tilesetUrl, tileLayer.tileSize)
        } else {
            // Add a "floating" XYZ raster source without TileJSON
            val tileSet = TileSet("tileset", tileLayer.tilesetUrl)
            // The scheme is copied from the tile layer so tile rows are addressed the way its
            // provider expects.
            tileSet.scheme = tileLayer.scheme

            // Both branches give the source the tile layer's id, which the raster layer below uses
            // to find it.
            source = RasterSource(tileLayer.id, tileSet, tileLayer.tileSize)
        }
        style.addSource(source)

        // The first argument is the layer id and the second is the source id; both are the tile
        // layer's id.
        var layer = RasterLayer(tileLayer.id, tileLayer.id)
        layer.setProperties(PropertyFactory.rasterOpacity(tileLayer.opacity))
        layer.setProperties(PropertyFactory.visibility(if (tileLayer.isVisible) Property.VISIBLE else Property.NONE))

        // The listener captures this layer object, so later visibility changes act on it directly
        // instead of looking it up in the style.
        tileLayer.setDataListener(object : NewMapControlLayerDataListener {
            override fun handleData(data: MutableList<GeoJSONFeature>?) {}

            override fun handleStyles(addedStyles: MutableList<NewMapControlStyle>?, removedStyles: MutableList<NewMapControlStyle>?, callback: StyleHandledCallback?) {}

            override fun handleStyleNeededLayers(fillLayerNeeded: Boolean, strokePatternStrings: MutableList<String>?) {}

            override fun handleVisibility(visible: Boolean) {
                // getMapAsync defers the change until the map is ready; the map passed in is not
                // used.
                mapControl.mapView.getMapAsync { mapboxMap ->
                    if (visible) {
                        layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    } else {
                        layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    }
                }
            }

            override fun invalidate() {}
        })

        // With a reference layer id, the raster goes below that layer; otherwise addLayer places
        // it.
        mapControl.mapboxReferenceLayerId?.let {
            mapControl.addLayerBelow(layer, it, style)
        } ?: run {
            mapControl.addLayer(layer, style)
        }
    }
}
