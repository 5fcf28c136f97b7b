/*
 * Animates the camera to the given position over 500 milliseconds. Afterwards ResetCameraCallback
 * restores location rendering and rotate gestures, whether the animation finishes or is cancelled.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class ResetCameraSettingsAction(private val mapboxMap: MapboxMap, private val newCamera: CameraPosition) {
    fun run() {
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera), 500, ResetCameraCallback(mapboxMap))
    }
}
