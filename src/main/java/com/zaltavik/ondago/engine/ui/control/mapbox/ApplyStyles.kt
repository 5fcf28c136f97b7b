/*
 * Applies a style change set to the map control when invoked with a Style. Added styles are
 * registered, the callback learns when that is done, and removed styles are unregistered
 * afterwards in the same call.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlHelper
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.mapbox.mapboxsdk.maps.Style

internal class ApplyStyles(
    private val addedStyles: List<NewMapControlStyle>?,
    private val callback: NewMapControlLayer.StyleHandledCallback?,
    private val removedStyles: List<NewMapControlStyle>?,
    private val mapControl: MapboxMapControlImpl
) : (Style) -> Unit {
    override fun invoke(style: Style) {
        addedStyles?.let { styles ->
            callback?.let {
                NewMapControlHelper.registerAllStyles(mapControl, styles) {
                    callback.handleDone()
                }
            } ?: run {
                // Without a callback, each style is registered on its own with no completion
                // handler.
                styles.forEach { addedStyle -> mapControl.registerStyle(addedStyle, null) }
            }
        } ?: run {
            // A null added list still fires the callback right away, since there is nothing to
            // wait for.
            callback?.handleDone()
        }

        // Removal runs after the add branch but is not tied to the done callback.
        removedStyles?.forEach {
            mapControl.unregisterStyle(it)
        }
    }
}
