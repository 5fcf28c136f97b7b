/*
 * Handles touches on the map view so that map features can be dragged and camera moves can be
 * reported to listeners. On a down event it clears the pinch flag, stores the start point in the
 * shared refs and looks for a feature marked draggable under the finger; if one is found,
 * mapControl remembers it. Later move events report drag positions in geographic coordinates, or
 * report scrolling. An up event reports the drop, or reports how far the screen center is from the
 * user's location. The drag state lives in mapControl's fields, so a down event must come before
 * move and up events, and each up event clears it.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.raldelio.ondagocommon.model.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.math.sqrt

class ImplementStyleTouchListener(
    private val pinchGesture: Ref.BooleanRef,
    private val startEventX: Ref.ObjectRef<Float?>,
    private val startEventY: Ref.ObjectRef<Float?>,
    private val newStyle: MapboxMapControlImpl.CustomStyle,
    private val mapControl: MapboxMapControlImpl
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // This is the return value: it becomes true only on a move while a draggable element is
        // held, so those moves are consumed.
        var draggedNewMarker = false
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                pinchGesture.element = false
                startEventX.element = event.x
                startEventY.element = event.y
                // The query box spans 15 px on each side of the touch; a touch at (100, 200) gives
                // RectF(85, 185, 115, 215).
                val pixelRange = 15f
                val rectF = RectF(
                    event.x - pixelRange,
                    event.y - pixelRange,
                    event.x + pixelRange,
                    event.y + pixelRange
                )
                newStyle.mapboxMap.queryRenderedFeatures(rectF).forEach {
                    // A feature with no "draggable" property, or with false, is skipped.
                    it.getBooleanProperty("draggable")?.let { draggable ->
                        if (draggable == true) {
                            mapControl.touchOnDraggableElement = draggable
                            mapControl.draggedMapElementId = it.getStringProperty("id")
                            // This is a non-local return from inline forEach, so onTouch ends at
                            // the first draggable feature and later matches are never recorded.
                            return false
                        }
                    }
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                // A drop is reported only when the down event found a draggable feature with a
                // non-null id.
                if (mapControl.touchOnDraggableElement && mapControl.draggedMapElementId != null) {
                    val projection = newStyle.mapboxMap.projection
                    val coord = projection.fromScreenLocation(PointF(event.x, event.y))
                    val dropLocation = Location(coord.latitude, coord.longitude)
                    mapControl.listeners.forEach {
                        it.onMapElementDropped(mapControl.draggedMapElementId, mapControl.toMapLocation(dropLocation))
                    }
                } else if (mapControl.currentMapboxMap != null) {
                    val focusLocation = mapControl.getUserCurrentLocation()
                    if (focusLocation != null) {
                        val location = mapControl.getScreenCenterLocation()
                        if (location != null) {
                            // The comparison is skipped if either point falls outside the valid
                            // latitude and longitude range.
                            if (location.longitude <= 180 && location.longitude >= -180 &&
                                location.latitude <= 90 && location.latitude >= -90 &&
                                focusLocation.longitude <= 180 && focusLocation.longitude >= -180 &&
                                focusLocation.latitude <= 90 && focusLocation.latitude >= -90
                            ) {
                                val projection = newStyle.mapboxMap.projection
                                val screenCenterLocationPosition = projection.toScreenLocation(
                                    LatLng(
                                        location.latitude,
                                        location.longitude
                                    )
                                )

                                val userLocationPosition = projection.toScreenLocation(
                                    LatLng(
                                        focusLocation.latitude,
                                        focusLocation.longitude
                                    )
                                )

                                // Pixel distance between the projected screen center and the
                                // user's location; center (540, 960) and user (540, 1160) give
                                // 200.
                                val screenDist =
                                    sqrt(((screenCenterLocationPosition.x - userLocationPosition.x).toDouble().pow(2).toFloat()) + (screenCenterLocationPosition.y - userLocationPosition.y).toDouble().pow(2).toFloat())

                                // Beyond 165 px the map counts as moved away from the user; an
                                // offset of (100, 100) gives about 141, which reports false unless
                                // a pinch has happened since the last down event.
                                if (screenDist > 165) {
                                    mapControl.listeners.forEach {
                                        it.onUserMovedMap(true)
                                    }
                                } else {
                                    if (!pinchGesture.element) {
                                        mapControl.listeners.forEach {
                                            it.onUserMovedMap(false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The drag fields are cleared on every up event, so a stale id cannot carry over
                // to the next gesture.
                mapControl.touchOnDraggableElement = false
                mapControl.draggedMapElementId = null
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                if (mapControl.touchOnDraggableElement && mapControl.draggedMapElementId != null) {
                    val projection = newStyle.mapboxMap.projection
                    val coord = projection.fromScreenLocation(PointF(event.x, event.y))
                    val dragLocation = Location(coord.latitude, coord.longitude)
                    mapControl.listeners.forEach {
                        it.onMapElementDragged(mapControl.draggedMapElementId, mapControl.toMapLocation(dragLocation))
                    }
                } else {
                    mapControl.listeners.forEach {
                        it.onUserScrolledMap()
                    }
                }
                // Every move outside a drag, including ones from pinches, also reaches the
                // listeners as a scroll.
                draggedNewMarker = mapControl.touchOnDraggableElement
            } else if (event.action == 261) { // Pinch gesture action
                pinchGesture.element = true
            }
        }

        return draggedNewMarker
    }
}
