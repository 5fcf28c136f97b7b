/*
 * Shows or hides every layer of a map Style whose id starts with the given id, and does the work
 * on the main thread.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property.NONE
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.zaltavik.models.utils.executeOnMainThread

internal class LayerVisibilityAction(private val layerId: String, private val visible: Boolean) :
    Function1<Style, Unit> {

    override operator fun invoke(style: Style) {
        executeOnMainThread {
            // Matching is by prefix, so an id of "route" also affects layers such as "route-line"
            // and "route-casing".
            style.layers.filter { it.id.startsWith(layerId) }.forEach {
                it.setProperties(visibility(if (visible) VISIBLE else NONE))
            }
        }
    }

}
