/*
 * Turns groups of recorded GPS segments into map elements: one marker at the start of each
 * segment, a pause or end marker at its tail, and one line shape per group covering all its
 * segments. Subclasses call updateMapElements with the full current state each time, and the
 * result replaces the stream's whole content through setContent. The three icon styles built in
 * the constructor are exposed through getActiveStyles, and each marker refers to one of them by
 * id. When a group has a root element, every element made for that group is linked to the root in
 * both directions, and the root's old links are dropped first.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.GenericAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.map.model.implementation.GenericShape;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordedActivityMapDataStream extends LiveMapDataStream<MapElement>
{
    private final GeoJSONFeatureFactory featureFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    /**
     * Holds the three icon styles; annotations refer to them only through the STYLE_SEGMENT_* ids,
     * so those ids must match the ones used in createAnnotation.
     */
    private final List<NewMapControlStyle> activeStyles;

    public static final String STYLE_SEGMENT_STARTED = "recordedActivitySegmentStarted";
    public static final String STYLE_SEGMENT_PAUSED = "recordedActivitySegmentPaused";
    public static final String STYLE_SEGMENT_ENDED = "recordedActivitySegmentEnded";

    public BaseRecordedActivityMapDataStream(String id, boolean isEnabledSimultaneously, GenericBitmapFactory bitmapFactory,
                                             GenericBitmapRepository bitmapRepository, GeoJSONFeatureFactory featureFactory,
                                             ProjectionProxy projectionProxy, Integer zoomLevel, AsyncManager asyncManager)
    {
        super(id, isEnabledSimultaneously, true, zoomLevel, asyncManager);


        this.featureFactory = featureFactory;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;

        this.activeStyles = new ArrayList<>();

        final GenericNewMapControlStyle recordedActivityStyleStarted = new GenericNewMapControlStyle();
        recordedActivityStyleStarted.setId(STYLE_SEGMENT_STARTED);
        recordedActivityStyleStarted.setIcon(bitmapFactory.recordedActivitySegmentStarted());
        recordedActivityStyleStarted.setOriginOffset(new Point(15,15));
        activeStyles.add(recordedActivityStyleStarted);

        final GenericNewMapControlStyle recordedActivityStylePaused = new GenericNewMapControlStyle();
        recordedActivityStylePaused.setId(STYLE_SEGMENT_PAUSED);
        recordedActivityStylePaused.setIcon(bitmapFactory.recordedActivitySegmentPaused());
        recordedActivityStylePaused.setOriginOffset(new Point(15,15));
        activeStyles.add(recordedActivityStylePaused);

        final GenericNewMapControlStyle recordedActivityStyleEnded = new GenericNewMapControlStyle();
        recordedActivityStyleEnded.setId(STYLE_SEGMENT_ENDED);
        recordedActivityStyleEnded.setIcon(bitmapFactory.recordedActivitySegmentEnded());
        recordedActivityStyleEnded.setOriginOffset(new Point(15,15));
        activeStyles.add(recordedActivityStyleEnded);
    }

    @Override
    public List<NewMapControlStyle> getActiveStyles()
    {
        return this.activeStyles;
    }

    /**
     * Rebuilds every element on each call rather than applying changes, so callers must pass all
     * groups and segments each time. A null list publishes an empty element list.
     */
    protected void updateMapElements(List<GeoPointsGroup> geoPointList, boolean isFinished, boolean isPaused)
    {
        final List<MapElement> mapElements = new ArrayList<>();

        if (geoPointList != null)
        {
            for (GeoPointsGroup pointsGroup : geoPointList)
            {
                List<List<Location>> shapePoints = new ArrayList<>();

                if (pointsGroup.getRootMapElement() != null)
                {
                    // createAnnotation and createShape add new links to the root on every pass, so
                    // the links from the previous pass are dropped here first.
                    pointsGroup.getRootMapElement().getLinkedMapElements().clear();
                }

                List<List<GeoPoint>> allGeoPoints = pointsGroup.getGeoPoints();
                if (allGeoPoints != null)
                {
                    // i numbers the annotation ids within a group and goes up by the number of
                    // markers made. For two segments while recording: the first gives START _0 and
                    // PAUSE _1 (i becomes 2), and the second gives START _2 with no end marker,
                    // leaving i at 3.
                    int i = 0;
                    for (List<GeoPoint> geoPoints : allGeoPoints)
                    {
                        // Null or empty segments are skipped: they add no markers, bump no id
                        // counter and add no shape points.
                        if (geoPoints != null && geoPoints.size() > 0)
                        {
                            GeoPoint geoPoint = geoPoints.get(0);
                            mapElements.add(createAnnotation(pointsGroup.getId() + "_annotation_" + i, geoPoint.getLocation(), AnnotationType.START, pointsGroup.getRootMapElement()));
                            int j = i + 1;

                            geoPoint = geoPoints.get(geoPoints.size() - 1);
                            // The segment is checked with equals against the group's final
                            // segment. Only the final segment can get an END marker, and every
                            // earlier segment ends in a PAUSE marker.
                            if (geoPoints.equals(pointsGroup.getGeoPoints().get(pointsGroup.getGeoPoints().size() - 1)))
                            {
                                // A paused activity also gets the END marker, not the PAUSE one,
                                // on its last segment.
                                if ((isFinished || isPaused))
                                {
                                    mapElements.add(createAnnotation(pointsGroup.getId() + "_annotation_" + j, geoPoint.getLocation(), AnnotationType.END, pointsGroup.getRootMapElement()));
                                    i = i + 2;
                                }
                                else
                                {
                                    // No end marker was made here, so i only moves past the START
                                    // id.
                                    i = j;
                                }
                            }
                            else
                            {
                                mapElements.add(createAnnotation(pointsGroup.getId() + "_annotation_" + j, geoPoint.getLocation(), AnnotationType.PAUSE, pointsGroup.getRootMapElement()));
                                i = i + 2;
                            }

                            final List<Location> shapePointsArray = new ArrayList<>();
                            for (GeoPoint geopoint : geoPoints)
                            {
                                shapePointsArray.add(geopoint.getLocation());
                            }
                            shapePoints.add(shapePointsArray);
                        }
                    }
                }

                // A group whose segments are all null or empty adds no shape.
                if (shapePoints.size() > 0)
                {
                    // The shape counts as active only while neither finished nor paused, and that
                    // choice sets its stroke colour in createShape.
                    mapElements.add(createShape(pointsGroup.getId() + "_shape", shapePoints, !isFinished && !isPaused, pointsGroup.getRootMapElement()));
                }
            }
        }

        setContent(mapElements, null);
    }

    /**
     * Chooses the marker's normal style by type. Each style only names one of the constructor's
     * icon styles by id, with a (0, 0) offset.
     */
    private GenericAnnotation createAnnotation(String id, Location location, AnnotationType type, MapElement rootMapElement)
    {
        final GenericAnnotation annotation = new GenericAnnotation(id, featureFactory, bitmapRepository, projectionProxy);
        annotation.setLocation(location);

        if (AnnotationType.START.equals(type))
        {
            MapStyle activeStyle = new MapStyle();
            activeStyle.setId(STYLE_SEGMENT_STARTED);
            activeStyle.setOriginOffset(new Point(0, 0));
            annotation.setNormalMapStyle(activeStyle);
        }
        else if (AnnotationType.PAUSE.equals(type))
        {
            MapStyle activeStyle = new MapStyle();
            activeStyle.setId(STYLE_SEGMENT_PAUSED);
            activeStyle.setOriginOffset(new Point(0, 0));
            annotation.setNormalMapStyle(activeStyle);

        }
        else if (AnnotationType.END.equals(type))
        {
            MapStyle activeStyle = new MapStyle();
            activeStyle.setId(STYLE_SEGMENT_ENDED);
            activeStyle.setOriginOffset(new Point(0, 0));
            annotation.setNormalMapStyle(activeStyle);
        }

        // Links are added in both directions, so the root can reach this annotation and the
        // annotation can reach the root.
        if (rootMapElement != null)
        {
            annotation.getLinkedMapElements().add(rootMapElement);
            rootMapElement.getLinkedMapElements().add(annotation);
        }

        return annotation;
    }

    /**
     * Builds one multi-part line from all segments of a group. The normal stroke colour depends on
     * isActive, the selected style uses a third colour, and both strokes are 8 wide. It is linked
     * to the root in the same way as the markers.
     */
    private GenericShape createShape(String id, List<List<Location>> geoPoints, boolean isActive, MapElement rootMapElement)
    {
        final GenericShape rcShape = new GenericShape(id, featureFactory, bitmapRepository, projectionProxy);
        rcShape.setGeoPoints(geoPoints);

        MapStyle shapeStyle = new MapStyle();
        if (isActive)
        {
            shapeStyle.setStrokeColor(new Color("#ff8c00"));
        }
        else
        {
            shapeStyle.setStrokeColor(new Color("#ff4000"));
        }
        shapeStyle.setStrokeWidth(8);
        rcShape.setNormalMapStyle(shapeStyle);

        shapeStyle = new MapStyle();
        shapeStyle.setStrokeColor(new Color("#ffd199"));
        shapeStyle.setStrokeWidth(8);
        rcShape.setSelectedMapStyle(shapeStyle);


        if (rootMapElement != null)
        {
            rcShape.getLinkedMapElements().add(rootMapElement);
            rootMapElement.getLinkedMapElements().add(rcShape);
        }

        return rcShape;
    }

    /**
     * Chooses which of the three icon styles a marker refers to.
     */
    protected enum AnnotationType
    {
        START,
        PAUSE,
        END
    }

    /**
     * Input to updateMapElements. The id is the prefix for element ids, geoPoints lists the
     * group's segments in recorded order, and rootMapElement may be null, in which case no links
     * are made.
     */
    protected static class GeoPointsGroup
    {
        private final String id;
        private final List<List<GeoPoint>> geoPoints;
        private final MapElement rootMapElement;

        public GeoPointsGroup(String id, List<List<GeoPoint>> geoPoints, MapElement rootMapElement)
        {
            this.id = id;
            this.geoPoints = geoPoints;
            this.rootMapElement = rootMapElement;
        }

        public String getId() {
            return id;
        }

        public List<List<GeoPoint>> getGeoPoints() {
            return geoPoints;
        }

        public MapElement getRootMapElement() {
            return rootMapElement;
        }
    }
}
