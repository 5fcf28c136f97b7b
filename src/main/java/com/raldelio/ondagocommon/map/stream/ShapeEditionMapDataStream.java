/*
 * Runs an edit session for one map shape. editShape hides the given shape and puts a deep copy on
 * this stream's layer. It adds a draggable ShapePoint handle for each vertex of the copy's first
 * ring, and a ShapeMidPoint handle between each consecutive pair. Dragging a vertex writes its
 * coordinates into the copy and re-centres the neighbouring mid points; dragging a mid point turns
 * it into a new vertex with two new mid points beside it. editedShapePoints must stay in the same
 * order as that first ring, because vertices are matched to ring entries by position. A successful
 * applyChanges, or cancelChanges, ends the session, shows the original again and drops every
 * handle.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.application.map.detail.MapObjectDetailSpecValidator;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.map.model.implementation.GenericShape;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The edited shape, its vertex handles and its mid point handles are all elements of this one
 * stream, so add, remove and removeAll act on them together.
 */
public class ShapeEditionMapDataStream extends LiveMapDataStream<MapElement> {

    public static final String EDITED_SHAPE_STYLE_POINT = "edited_shape_style_point";

    public static final String EDITED_SHAPE_STYLE_MID_POINT = "edited_shape_style_mid_point";

    public static final String EDITED_SHAPE_STYLE_PATH = "edited_shape_style_path";

    public static final String EDITED_SHAPE_STYLE_POLYGON = "edited_shape_style_polygon";

    public static final String SHAPE_PATH_ID = "edited_shape_path";

    public static final String SHAPE_POINT_ID_PREFIX = "edited_shape_point_";

    public static final String SHAPE_MIDPOINT_ID_PREFIX = "edited_shape_midpoint_";

    /**
     * The shape being edited; it stays hidden during the session and receives the edited geometry
     * only in applyChanges.
     */
    private Shape originalShape;

    /**
     * Working copy shown in place of originalShape; it is non-null exactly while a session is
     * active, and every handle edits the first ring of its geo points.
     */
    private GenericShape editedShape;

    /**
     * Stream that draws originalShape; it is refreshed whenever the original's visibility or
     * geometry changes.
     */
    private MapDataStream<?> originalShapeDataStream;

    private final GeoJSONFeatureFactory featureFactory;

    private final GenericBitmapFactory bitmapFactory;

    private final GenericBitmapRepository bitmapRepository;

    private final ProjectionProxy projectionProxy;

    /**
     * Vertex handles, kept in the same order as the first ring of editedShape, so an index in one
     * is the same index in the other.
     */
    private List<ShapePoint> editedShapePoints;

    /**
     * Mid point handles, each tied to the two vertex handles it sits between.
     */
    private List<ShapeMidPoint> editedShapeMidPoints;

    private ShapeEditionMapDataStreamListener listener;

    public ShapeEditionMapDataStream(String layerId, GeoJSONFeatureFactory featureFactory, GenericBitmapFactory bitmapFactory, GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, Integer mapOrder, AsyncManager asyncManager) {
        super(layerId, false, true, mapOrder, asyncManager);
        this.featureFactory = featureFactory;
        this.bitmapFactory = bitmapFactory;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        editedShapePoints = new ArrayList<>();
        editedShapeMidPoints = new ArrayList<>();
    }

    public void setListener(ShapeEditionMapDataStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the four styles whose ids are set on the edited shape and its handles. Each icon's
     * origin offset matches the size value given to createCircle: 10 for vertices, 5 for mid
     * points.
     */
    public List<NewMapControlStyle> getNeededStyles() {
        GenericNewMapControlStyle shapeStyle = new GenericNewMapControlStyle();
        shapeStyle.setId(EDITED_SHAPE_STYLE_PATH);
        shapeStyle.setStrokeWidth(3.0);
        shapeStyle.setStrokeColor(Color.ORANGE);

        GenericNewMapControlStyle polygonStyle = new GenericNewMapControlStyle();
        polygonStyle.setId(EDITED_SHAPE_STYLE_POLYGON);
        polygonStyle.setStrokeWidth(3.0);
        polygonStyle.setStrokeColor(Color.ORANGE);
        polygonStyle.setFillColor(new Color("#ffffff88"));

        GenericNewMapControlStyle pointStyle = new GenericNewMapControlStyle();
        pointStyle.setId(EDITED_SHAPE_STYLE_POINT);
        pointStyle.setIcon(bitmapFactory.createCircle(10, 2,new Color("#224460"), Color.ORANGE, 1.f));
        pointStyle.setOriginOffset(new Point(-10.0, -10.0));

        GenericNewMapControlStyle midPointStyle = new GenericNewMapControlStyle();
        midPointStyle.setId(EDITED_SHAPE_STYLE_MID_POINT);
        midPointStyle.setIcon(bitmapFactory.createCircle(5, 2,new Color("#224460"), Color.WHITE, 1.f));
        midPointStyle.setOriginOffset(new Point(-5.0, -5.0));

        List<NewMapControlStyle> list = new ArrayList<>();
        list.add(shapeStyle);
        list.add(polygonStyle);
        list.add(pointStyle);
        list.add(midPointStyle);
        return list;
    }

    /**
     * A session runs from editShape until applyChanges succeeds or cancelChanges runs; both reset
     * editedShape to null.
     */
    public boolean isCurrentlyEditingShape() {
        return editedShape != null;
    }

    /**
     * Does nothing for a null shape. Only the first ring gets handles. Mid points are created only
     * between consecutive vertices, so n vertices give n - 1 mid points, with no segment between
     * the last vertex and the first.
     */
    public void editShape(Shape originalShape, MapDataStream<?> originalShapeDataStream) {
        if (originalShape != null) {
            this.originalShape = originalShape;
            this.originalShapeDataStream = originalShapeDataStream;
            this.editedShape = createShapeForEdition(originalShape);
            // Hide the original and refresh its stream so only the working copy is seen while
            // editing.
            this.originalShape.setVisible(false);
            this.originalShapeDataStream.refresh();

            add(editedShape);

            ShapePoint firstPoint = null;
            ShapePoint previousPoint = null;
            ShapePoint currentPoint;
            ShapeMidPoint midPoint;
            List<Location> shapeLocations = editedShape.getGeoPoints(false).get(0);
            for (Location pointLocation : shapeLocations) {
                currentPoint = createAnnotationForShapePoint(pointLocation);
                editedShapePoints.add(currentPoint);
                add(currentPoint);

                // Slide the segment window so each mid point sits between two consecutive points
                if (firstPoint == null) {
                    firstPoint = currentPoint;
                } else if (firstPoint != null && previousPoint == null) {
                    previousPoint = currentPoint;
                } else {
                    firstPoint = previousPoint;
                    previousPoint = currentPoint;
                }

                // With vertices A, B, C: A only sets firstPoint; B sets previousPoint and adds the
                // mid point for A-B; C shifts the pair to B, C and adds the mid point for B-C.
                if (firstPoint != null && previousPoint != null) {
                    midPoint = createAnnotationForShapeMidPoint(firstPoint, previousPoint);
                    editedShapeMidPoints.add(midPoint);
                    add(midPoint);
                }
            }
        }
    }

    /**
     * Returns the validator's result. When the geometry is invalid, the session stays open with
     * every handle in place so editing can go on. Without an active session it returns a valid
     * result built with a null second argument.
     */
    public DetailSpec.ValidationResult applyChanges() {
        if (editedShape != null) {
            DetailSpec.ValidationResult validationResult = new MapObjectDetailSpecValidator().validateGeometry(editedShape);
            if (validationResult.isValid()) {
                List<List<Location>> geoPoints = new ArrayList<>();
                List<Location> locations;
                List<Location> newLocations;
                Location newLocation;
                // Each Location is copied so the original shape shares no objects with the working
                // copy, which is discarded below.
                for (List<Location> pointsLocation : editedShape.getGeoPoints(false)) {
                    locations = pointsLocation;
                    newLocations = new ArrayList<>();
                    for (Location location : locations) {
                        newLocation = new Location(location);
                        newLocations.add(newLocation);
                    }
                    geoPoints.add(newLocations);
                }
                originalShape.setGeoPoints(geoPoints);
                originalShape.setVisible(true);
                originalShapeDataStream.refresh();

                // Drop the working copy and all handles from this layer, then unsubscribe each
                // handle so its location observer can no longer call back into this stream.
                removeAll();

                editedShape = null;
                for (MapElement element : editedShapePoints) {
                    element.unsubscribeAll();
                }
                editedShapePoints.clear();
                for (MapElement element : editedShapeMidPoints) {
                    element.unsubscribeAll();
                }
                editedShapeMidPoints.clear();

                originalShape = null;
                originalShapeDataStream = null;
            }
            return validationResult;
        }
        return new DetailSpec.ValidationResult(true, null);
    }

    /**
     * Requires an active session, since originalShape and originalShapeDataStream are used without
     * a null check. The original geometry needs no restoring, because all edits went to the deep
     * copy.
     */
    public void cancelChanges() {
        originalShape.setVisible(true);
        originalShapeDataStream.refresh();

        removeAll();

        editedShape = null;
        for (MapElement element : editedShapePoints) {
            element.unsubscribeAll();
        }
        editedShapePoints.clear();
        for (MapElement element : editedShapeMidPoints) {
            element.unsubscribeAll();
        }
        editedShapeMidPoints.clear();

        originalShape = null;
        originalShapeDataStream = null;
    }

    /**
     * Appends a vertex to the end of the first ring and links it to the previous last vertex with
     * a new mid point; a null location is ignored. Requires an active session. The Location object
     * itself goes into the ring, while the handle gets a copy.
     */
    public void addPointToShapeAtLocation(Location location) {
        if (location != null) {
            List<Location> shapeLocations = editedShape.getGeoPoints(false).get(0);
            // The ring entry is added before the handle is built, so createAnnotationForShapePoint
            // finds its index.
            shapeLocations.add(location);

            ShapePoint shapePoint = createAnnotationForShapePoint(location);
            add(shapePoint);

            if (editedShapePoints.size() > 0) {
                ShapePoint beforeShapePoint = editedShapePoints.get(editedShapePoints.size() - 1);
                editedShapePoints.add(shapePoint);
                ShapeMidPoint shapeMidPoint = createAnnotationForShapeMidPoint(beforeShapePoint, shapePoint);
                add(shapeMidPoint);
                editedShapeMidPoints.add(shapeMidPoint);
            } else {
                editedShapePoints.add(shapePoint);
            }

        }
    }

    /**
     * Removes a vertex handle, its ring entry and the mid points touching it. Example with
     * vertices A, B, C and mid points m1 (A-B) and m2 (B-C): removing B re-points m1 to A-C and
     * moves it to their midpoint, while m2 is dropped. Removing end vertex A finds no previous
     * point, so m1 is dropped and nothing is reattached. Removing C likewise drops m2.
     */
    public void removePointFromShape(MapElement element) {
        if (element != null) {
            int indexPoint = editedShapePoints.indexOf(element);
            // Neighbours are looked up before the removal below shifts the list.
            ShapePoint previousPoint = null;
            if (indexPoint > 0) {
                previousPoint = editedShapePoints.get(indexPoint - 1);
            }
            ShapePoint nextPoint = null;
            if (indexPoint < editedShapePoints.size() - 1) {
                nextPoint = editedShapePoints.get(indexPoint + 1);
            }

            editedShapePoints.remove(element);

            // The first mid point touching the removed point is reattached to its neighbours, the others are dropped
            List<ShapeMidPoint> midPointsToRemove = new ArrayList<>();
            ShapeMidPoint additionnalMidPointToChange = null;
            for (ShapeMidPoint midPoint : editedShapeMidPoints) {
                if (additionnalMidPointToChange == null && midPoint.getBeforePoint().equals(element) && previousPoint != null) {
                    midPoint.setBeforePoint(previousPoint);
                    additionnalMidPointToChange = midPoint;
                } else if (additionnalMidPointToChange == null && midPoint.getAfterPoint().equals(element) && nextPoint != null){
                    midPoint.setAfterPoint(nextPoint);
                    additionnalMidPointToChange = midPoint;
                } else if (additionnalMidPointToChange != null && (midPoint.getBeforePoint().equals(element) || midPoint.getAfterPoint().equals(element))) {
                    midPointsToRemove.add(midPoint);
                } else if (midPoint.getBeforePoint().equals(element) && previousPoint == null) {
                    midPointsToRemove.add(midPoint);
                } else if (midPoint.getAfterPoint().equals(element) && nextPoint == null) {
                    midPointsToRemove.add(midPoint);
                }
            }
            // The mid point's observer turns any reported location change into a new vertex, so
            // this programmatic move is wrapped in pause and resume.
            if (additionnalMidPointToChange != null) {
                additionnalMidPointToChange.pause();
                additionnalMidPointToChange.setLocation(GPSUtils.getLocationAtMidPoint(previousPoint.getLocation(), nextPoint.getLocation()));
                additionnalMidPointToChange.resume();
            }

            List<Location> shapeLocations = editedShape.getGeoPoints(false).get(0);
            // Removed by position, since the ring stays in the same order as editedShapePoints.
            if (indexPoint >= 0) {
                shapeLocations.remove(indexPoint);
            }

            for (ShapeMidPoint midPoint : midPointsToRemove) {
                remove(midPoint);
                editedShapeMidPoints.remove(midPoint);
            }

            remove(element);
        }
    }

    /**
     * Ids that resolve to nothing, or to an element that is not a vertex such as a mid point or
     * the shape path, are skipped.
     */
    public void removePointsFromShape(List<String> pointsId) {

        MapElement element;
        for (String id : pointsId) {
            element = findElementById(id);
            if (element != null && element instanceof ShapePoint) {
                removePointFromShape(element);
            }
        }
    }

    /**
     * Uses the same filter as removePointsFromShape and returns on the first vertex found; an
     * empty list gives false.
     */
    public boolean canDeleteAtLeastOnePoint(List<String> pointsId) {
        MapElement element;
        for (String id : pointsId) {
            element = findElementById(id);
            if (element != null && element instanceof ShapePoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polygons and multi polygons both become a single POLYGON copy, and anything else becomes a
     * LINE_STRING, each with the matching edited style.
     */
    private GenericShape createShapeForEdition(Shape shape) {
        GenericShape editedShape = new GenericShape(SHAPE_PATH_ID, featureFactory, bitmapRepository, projectionProxy);
        if (Shape.Type.POLYGON.equals(shape.getShapeType()) || Shape.Type.MULTI_POLYGON.equals(shape.getShapeType())) {
            editedShape.setShapeType(Shape.Type.POLYGON);
        } else {
            editedShape.setShapeType(Shape.Type.LINE_STRING);
        }
        MapStyle style = new MapStyle();
        if (Shape.Type.POLYGON.equals(editedShape.getShapeType()) || Shape.Type.MULTI_POLYGON.equals(shape.getShapeType())) {
            style.setId(EDITED_SHAPE_STYLE_POLYGON);
        } else {
            style.setId(EDITED_SHAPE_STYLE_PATH);
        }
        // Deep copy of every ring, so dragging handles never touches the original's Locations
        // before applyChanges.
        List<List<Location>> shapePoints = shape.getGeoPoints(false);
        List<List<Location>> newShapePoints = new ArrayList<>();
        List<Location> locations;
        List<Location> newLocations;
        Location newLocation;
        for (List<Location> pointsLocation : shapePoints) {
            locations = pointsLocation;
            newLocations = new ArrayList<>();
            for (Location location : locations) {
                newLocation = new Location(location);
                newLocations.add(newLocation);
            }
            newShapePoints.add(newLocations);
        }
        // A shape with no rings gets one empty ring, since the editing methods always read get(0).
        if (newShapePoints.size() == 0) {
            newShapePoints.add(new ArrayList<Location>());
        }
        editedShape.setGeoPoints(newShapePoints);
        editedShape.setNormalMapStyle(style);
        return editedShape;
    }

    /**
     * The stored index is the location's position in the first ring as found by indexOf, or -1
     * when it is not there yet. The handle gets its own copy of the location; its observer pushes
     * each new location into the ring through handlePointTouched.
     */
    private ShapePoint createAnnotationForShapePoint(final Location location) {
        final int index = editedShape.getGeoPoints(false).get(0).indexOf(location);
        final ShapePoint point = new ShapePoint(SHAPE_POINT_ID_PREFIX + UUID.randomUUID().toString(), index);
        point.setLocation(new Location(location));
        point.setDraggable(true);
        point.subscribe(new BaseObserver<ObjectData<?, ?>>() {
            @Override
            public void next(ObjectData<?, ?> objectData) {
                if ("location".equals(objectData.getFieldName())) {
                    // The new value is copied, so the ring never holds the Location carried by the
                    // change event.
                    handlePointTouched(point, new Location((Location) objectData.getNewValue()));
                    update();
                }
            }
        });
        MapStyle style = new MapStyle();
        style.setId(EDITED_SHAPE_STYLE_POINT);
        point.setNormalMapStyle(style);
        return point;
    }

    /**
     * Placed at the GPSUtils midpoint of its two vertices. On a location change the observer
     * passes the old value, so the new vertex is created where the mid point sat before the drag,
     * not where it was dropped.
     */
    private ShapeMidPoint createAnnotationForShapeMidPoint(final ShapePoint beforePoint, final ShapePoint afterPoint) {
        final ShapeMidPoint point = new ShapeMidPoint(SHAPE_MIDPOINT_ID_PREFIX + UUID.randomUUID().toString(), beforePoint, afterPoint);
        point.setLocation(GPSUtils.getLocationAtMidPoint(beforePoint.getLocation(), afterPoint.getLocation()));
        point.setDraggable(true);
        point.subscribe(new BaseObserver<ObjectData<?, ?>>() {
            @Override
            public void next(ObjectData<?, ?> objectData) {
                if ("location".equals(objectData.getFieldName())) {
                    handleMidPointTouched(point, new Location((Location) objectData.getOldValue()));
                }
            }
        });
        MapStyle style = new MapStyle();
        style.setId(EDITED_SHAPE_STYLE_MID_POINT);
        point.setNormalMapStyle(style);
        return point;
    }

    /**
     * Finds the ring entry by the handle's position in editedShapePoints and overwrites its
     * latitude and longitude in place. It then re-centres each mid point attached to the moved
     * vertex.
     */
    private void handlePointTouched(MapElement element, Location originalLocation) {
        int indexPoint = editedShapePoints.indexOf(element);
        Location shapeLocation = editedShape.getGeoPoints(false).get(0).get(indexPoint);
        shapeLocation.setLatitude(originalLocation.getLatitude());
        shapeLocation.setLongitude(originalLocation.getLongitude());
        MapElement pointChanged = editedShapePoints.get(indexPoint);
        for (ShapeMidPoint midPoint : editedShapeMidPoints) {
            if (midPoint.getBeforePoint().equals(pointChanged) || midPoint.getAfterPoint().equals(pointChanged)) {
                midPoint.pause();
                midPoint.setLocation(GPSUtils.getLocationAtMidPoint(midPoint.getBeforePoint().getLocation(), midPoint.getAfterPoint().getLocation()));
                midPoint.resume();
            }
        }
        update();
    }

    /**
     * Splits a segment at a dragged mid point. Example: vertices A and B with mid point m at index
     * 0. The new vertex P goes to index 1 in both editedShapePoints and the ring, giving A, P, B.
     * Mid points A-P and P-B take indexes 1 and 2; removing m then leaves them at 0 and 1.
     */
    private void handleMidPointTouched(ShapeMidPoint midPoint, Location originalLocation) {
        ShapePoint beforePoint = midPoint.getBeforePoint();
        ShapePoint afterPoint = midPoint.getAfterPoint();
        int indexBeforePoint = editedShapePoints.indexOf(beforePoint);
        ShapePoint newPoint = createAnnotationForShapePoint(originalLocation);
        editedShapePoints.add(indexBeforePoint + 1, newPoint);
        add(newPoint);
        ShapeMidPoint newMidPointBefore = createAnnotationForShapeMidPoint(beforePoint, newPoint);
        ShapeMidPoint newMidPointAfter = createAnnotationForShapeMidPoint(newPoint, afterPoint);
        int indexMidPoint = editedShapeMidPoints.indexOf(midPoint);
        editedShapeMidPoints.add(indexMidPoint + 1, newMidPointBefore);
        add(newMidPointBefore);
        editedShapeMidPoints.add(indexMidPoint + 2, newMidPointAfter);
        add(newMidPointAfter);
        editedShapeMidPoints.remove(midPoint);
        remove(midPoint);
        editedShape.getGeoPoints(false).get(0).add(indexBeforePoint + 1, originalLocation);
        // The old mid point is unsubscribed and made non-draggable, so later drags on it cannot
        // split the segment again.
        midPoint.unsubscribeAll();
        midPoint.setDraggable(false);
        // Tells the listener, if one is set, the id of the vertex that replaced the mid point.
        if (listener != null) {
            listener.handleHandleShapeMidPointConvertedToShapePoint(newPoint.getId());
        }
        update();
    }

    /**
     * Vertex handle; index is the ring position captured when the handle was created.
     */
    public class ShapePoint extends GenericAnnotation {

        private int index;

        public ShapePoint(String elementId, int index) {
            super(elementId, ShapeEditionMapDataStream.this.featureFactory, ShapeEditionMapDataStream.this.bitmapRepository, ShapeEditionMapDataStream.this.projectionProxy);
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Handle between two vertex handles; the index getters read the stored index of those
     * vertices.
     */
    public class ShapeMidPoint extends GenericAnnotation {

        private ShapePoint beforePoint;

        private ShapePoint afterPoint;

        public ShapeMidPoint(String elementId, ShapePoint beforePoint, ShapePoint afterPoint) {
            super(elementId, ShapeEditionMapDataStream.this.featureFactory, ShapeEditionMapDataStream.this.bitmapRepository, ShapeEditionMapDataStream.this.projectionProxy);
            this.beforePoint = beforePoint;
            this.afterPoint = afterPoint;
        }

        public ShapePoint getBeforePoint() {
            return beforePoint;
        }

        public void setBeforePoint(ShapePoint beforePoint) {
            this.beforePoint = beforePoint;
        }

        public ShapePoint getAfterPoint() {
            return afterPoint;
        }

        public void setAfterPoint(ShapePoint afterPoint) {
            this.afterPoint = afterPoint;
        }

        public int getBeforePointIndex() {
            return beforePoint.getIndex();
        }

        public int getAfterPointIndex() {
            return afterPoint.getIndex();
        }
    }

    /**
     * Callback fired after a dragged mid point has been turned into a vertex, with the new
     * vertex's id.
     */
    public interface ShapeEditionMapDataStreamListener {
        void handleHandleShapeMidPointConvertedToShapePoint(String point);
    }
}
