/*
 * Converts map model elements into Mapbox GeoJSON features. createFeature dispatches on the
 * element type and sends each case to its own builder. A Shape prefers its geo points over its
 * plain points, and an Annotation prefers its location over its origin. Every coordinate passes
 * through projectionProxy.toWorldLocation and is stored longitude first, as Point.fromLngLat
 * expects. Results are wrapped as ShapeFeature or AnnotationFeature. Other element types, elements
 * without coordinates and shapes that are neither a polygon nor a line kind all yield null.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory
import com.raldelio.ondagocommon.map.model.Annotation
import com.raldelio.ondagocommon.map.model.MapElement
import com.raldelio.ondagocommon.map.model.Shape
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon

/**
 * Holds no state, so one instance can serve any number of elements and projections.
 */
class GeoJSONFeatureFactoryImpl : GeoJSONFeatureFactory {

    /**
     * A null or unsupported mapElement falls through every branch to null. A Shape that has both
     * geo points and points only ever uses its geo points.
     */
    override fun createFeature(
            mapElement: MapElement?,
            projectionProxy: ProjectionProxy
    ): GeoJSONFeature? {
        if (mapElement is Shape) {
            val shape = mapElement
            if (shape.getGeoPoints(false) != null) {
                return createShapeFeatureFromLocations(shape, projectionProxy)
            } else if (shape.getPoints() != null) {
                return createShapeFeatureFromPoints(shape, projectionProxy)
            }
        } else if (mapElement is Annotation) {
            val annotation = mapElement
            if (annotation.getLocation() != null) {
                return createAnnotationFeatureFromLocation(annotation, projectionProxy)
            } else if (annotation.getOrigin() != null) {
                return createAnnotationFeatureFromOrigin(annotation, projectionProxy)
            }
        }

        return null
    }

    /**
     * Iterates over copies of the outer list and of each inner list, so each loop walks a snapshot
     * taken when it starts. Shape types other than the polygon and line kinds leave feature null,
     * and null is returned.
     */
    private fun createShapeFeatureFromLocations(
            shape: Shape,
            projectionProxy: ProjectionProxy
    ): GeoJSONFeature? {
        var feature: Feature? = null
        // POLYGON and MULTI_POLYGON both produce a single Polygon, with each inner list becoming
        // one ring in order. The first list therefore acts as the outer ring, and later lists
        // follow it as further rings.
        if (Shape.Type.POLYGON === shape.getShapeType() || Shape.Type.MULTI_POLYGON === shape.getShapeType()) {
            val locationPolygonList = ArrayList<List<Point>>()
            for (mapPoints in ArrayList(shape.getGeoPoints(false))) {
                val polygonPoints = ArrayList<Point>()
                for (location in ArrayList(mapPoints)) {
                    val projectionLocation = projectionProxy.toWorldLocation(location)
                    polygonPoints.add(
                            Point.fromLngLat(
                                    projectionLocation.longitude,
                                    projectionLocation.latitude
                            )
                    )
                }

                // Close the polygon if more than 2 points
                if (polygonPoints.size >= 3) {
                    // Example: A, B, C becomes A, B, C, A. A two-point ring stays A, B, and an
                    // empty ring stays empty.
                    polygonPoints.add(polygonPoints[0])
                }

                locationPolygonList.add(polygonPoints)
            }
            feature = Feature.fromGeometry(Polygon.fromLngLats(locationPolygonList))

        } else if (Shape.Type.LINE_STRING === shape.getShapeType() || Shape.Type.MULTI_LINE_STRING === shape.getShapeType()) {
            // The geometry follows the number of point lists, not the declared type. One list
            // gives a LineString even for MULTI_LINE_STRING. Any other count, zero included, gives
            // a MultiLineString holding one LineString per list.
            if (shape.getGeoPoints(false).size == 1) {
                val lineLocationPoints = ArrayList<Point>()
                for (mapPoints in ArrayList(shape.getGeoPoints(false))) {
                    for (location in ArrayList(mapPoints)) {
                        val projectionLocation = projectionProxy.toWorldLocation(location)
                        lineLocationPoints.add(
                                Point.fromLngLat(
                                        projectionLocation.longitude,
                                        projectionLocation.latitude
                                )
                        )
                    }
                }
                feature = Feature.fromGeometry(LineString.fromLngLats(lineLocationPoints))
            } else {
                val lineStringList = ArrayList<LineString>()
                val multiLineStringPointList = ArrayList<Point>()

                for (mapPoints in ArrayList(shape.getGeoPoints(false))) {
                    val pointList = ArrayList<Point>()
                    for (location in ArrayList(mapPoints)) {
                        val projectionLocation = projectionProxy.toWorldLocation(location)
                        val point =
                                Point.fromLngLat(projectionLocation.longitude, projectionLocation.latitude)
                        pointList.add(point)
                        multiLineStringPointList.add(point)
                    }
                    lineStringList.add(LineString.fromLngLats(pointList))
                }
                feature = Feature.fromGeometry(MultiLineString.fromLineStrings(lineStringList))
            }
        }

        return if (feature != null) ShapeFeature(feature) else null
    }

    /**
     * Mirrors createShapeFeatureFromLocations, but reads getPoints and iterates the lists directly
     * rather than over copies. The points are likewise projected through toWorldLocation.
     */
    private fun createShapeFeatureFromPoints(
            shape: Shape,
            projectionProxy: ProjectionProxy
    ): GeoJSONFeature? {
        var feature: Feature? = null
        if (Shape.Type.POLYGON === shape.getShapeType() || Shape.Type.MULTI_POLYGON === shape.getShapeType()) {
            val polygonPointList = ArrayList<List<Point>>()
            // As in the location path, rings of three or more points are closed by repeating
            // their first position.
            for (points in shape.getPoints()) {
                val polygonPoints = ArrayList<Point>()
                for (point in points) {
                    val projectionLocation = projectionProxy.toWorldLocation(point)
                    polygonPoints.add(
                            Point.fromLngLat(
                                    projectionLocation.longitude,
                                    projectionLocation.latitude
                            )
                    )
                }
                if (polygonPoints.size >= 3) {
                    polygonPoints.add(polygonPoints[0])
                }
                polygonPointList.add(polygonPoints)
            }
            feature = Feature.fromGeometry(Polygon.fromLngLats(polygonPointList))
        } else if (Shape.Type.LINE_STRING === shape.getShapeType() || Shape.Type.MULTI_LINE_STRING === shape.getShapeType()) {
            // Same count rule as the location path: exactly one point list yields a LineString,
            // and any other count a MultiLineString.
            if (shape.getPoints().size == 1) {
                val lineStringPoints = ArrayList<Point>()
                for (points in shape.getPoints()) {
                    for (point in points) {
                        val projectionLocation = projectionProxy.toWorldLocation(point)
                        lineStringPoints.add(
                                Point.fromLngLat(
                                        projectionLocation.longitude,
                                        projectionLocation.latitude
                                )
                        )
                    }
                }
                feature = Feature.fromGeometry(LineString.fromLngLats(lineStringPoints))

            } else {
                val multiLineStringPointList = ArrayList<LineString>()
                val multiPointList = ArrayList<Point>()
                for (points in shape.getPoints()) {
                    val pointList = ArrayList<Point>()
                    for (point in points) {
                        val projectionLocation = projectionProxy.toWorldLocation(point)
                        val geoJSONPoint =
                                Point.fromLngLat(projectionLocation.longitude, projectionLocation.latitude)
                        pointList.add(geoJSONPoint)
                        multiPointList.add(geoJSONPoint)
                    }
                    multiLineStringPointList.add(LineString.fromLngLats(pointList))
                }
                feature = Feature.fromGeometry(MultiLineString.fromLineStrings(multiLineStringPointList))
            }
        }

        return if (feature != null) ShapeFeature(feature) else null
    }

    /**
     * Re-reads and null-checks the location, so a direct call without a location returns null
     * instead of failing. The result is a point feature at the projected position, wrapped as
     * AnnotationFeature.
     */
    private fun createAnnotationFeatureFromLocation(
            annotation: Annotation,
            projectionProxy: ProjectionProxy
    ): GeoJSONFeature? {
        var feature: GeoJSONFeature? = null
        val location = annotation.getLocation()
        if (location != null) {
            val projectionLocation = projectionProxy.toWorldLocation(location)
            val point =
                    Point.fromLngLat(projectionLocation.longitude, projectionLocation.latitude)
            feature = AnnotationFeature(Feature.fromGeometry(point))
        }
        return feature
    }

    /**
     * Same as createAnnotationFeatureFromLocation but positioned at the origin. createFeature
     * reaches it only when the annotation has no location.
     */
    private fun createAnnotationFeatureFromOrigin(
            annotation: Annotation,
            projectionProxy: ProjectionProxy
    ): GeoJSONFeature? {
        var feature: GeoJSONFeature? = null
        val origin = annotation.getOrigin()
        if (origin != null) {
            val projectionLocation = projectionProxy.toWorldLocation(origin)
            val point =
                    Point.fromLngLat(projectionLocation.longitude, projectionLocation.latitude)
            feature = AnnotationFeature(Feature.fromGeometry(point))
        }
        return feature
    }
}
