/*
 * Shows or hides, in one pass over the given Style, each layer that belongs to a shape layer,
 * using the visible flag fixed at construction.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class ApplyShapeLayerVisibility(
    private val shapeLayer: ShapeLayer,
    private val visible: Boolean
) : (Style) -> Unit {
    override fun invoke(style: Style) {
        style.layers.forEach {
            // Prefix match, so derived ids such as "<id>_fillColor" or
            // "<id>_4_2_scalableStrokeWidth" are switched along with the shape layer itself.
            if (it.id.startsWith(shapeLayer.id)) {
                if (visible) {
                    it.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                } else {
                    it.setProperties(PropertyFactory.visibility(Property.NONE))
                }
            }
        }
    }
}
