/*
 * Builds distance markers along the line shapes that another map data stream emits. Each emission
 * is filtered by an optional predicate, and for every shape that passes, an annotation is placed
 * at cumulative distances chosen by a subclass. The geometry walk runs in an async task, and its
 * postExecute publishes the collected annotations together with a style from the subclass.
 * Subclasses supply the spacing, the label text and the style, and an empty or null emission
 * clears the content at once.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericAnnotation;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Annotations are rebuilt from scratch on every emission of the source stream, so the published
 * content always reflects only the latest list of shapes.
 */
public abstract class MarkerMapDataStream extends LiveMapDataStream<Annotation> {

    private final GeoJSONFeatureFactory featureFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final AsyncManager asyncManager;
    private final Predicate dataStreamPredicate;
    private final ProjectionProxy projectionProxy;
    private final Point labelOriginOffset;
    private final int labelFontSize;
    private final Color labelColor;
    protected final Size labelSize;
    private final MapObject associatedLayer;

    /**
     * Every list the source stream emits goes straight to processShapes, which replaces this
     * stream's content.
     */
    private Observer<List<Shape>> sourceDataStreamObserver = new BaseObserver<List<Shape>>() {
        @Override
        public void next(List<Shape> shapes) {
            processShapes(shapes);
        }
    };

    /**
     * The source stream is subscribed to here, so the subscription lasts as long as this object
     * and needs no separate start call.
     */
    public MarkerMapDataStream(String id,
                               MapDataStream<Shape> lineDataStream,
                               GeoJSONFeatureFactory featureFactory,
                               GenericBitmapRepository bitmapRepository,
                               AsyncManager asyncManager,
                               Predicate dataStreamPredicate,
                               ProjectionProxy projectionProxy,
                               Point labelOriginOffset,
                               int labelFontSize,
                               Color labelColor,
                               Size labelSize,
                               Integer defaultPriority,
                               MapObject associatedLayer) {
        super(id, true, true, defaultPriority, asyncManager);
        this.featureFactory = featureFactory;
        this.bitmapRepository = bitmapRepository;
        this.asyncManager = asyncManager;
        this.dataStreamPredicate = dataStreamPredicate;
        this.projectionProxy = projectionProxy;
        this.labelOriginOffset = labelOriginOffset;
        this.labelFontSize = labelFontSize;
        this.labelColor = labelColor;
        this.labelSize = labelSize;
        this.associatedLayer = associatedLayer;

        lineDataStream.observeChanges().subscribe(sourceDataStreamObserver);
    }

    public MapObject getAssociatedLayer() {
        return this.associatedLayer;
    }

    /**
     * A null or empty list takes the else branch and publishes an empty list with a null style
     * synchronously, without going through the async manager.
     */
    private void processShapes(List<Shape> shapes) {
        if (shapes != null && shapes.size() > 0) {
            // Filled by doExecute and read by postExecute, so the same list instance passes the
            // results from the walk to setContent.
            List<Annotation> annotations = new ArrayList<>();
            this.asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    // With no predicate, no PredicateProcessor is fetched and passThroughFilter is
                    // true, so the short-circuit in the if below never reaches the null processor.
                    PredicateProcessor predicateProcessor = (dataStreamPredicate != null ? PredicateProcessor.getInstance() : null);
                    boolean passThroughFilter = (dataStreamPredicate == null);
                    List<Shape> shapeCopyList = new ArrayList<>(shapes);
                    for (Shape shape : shapeCopyList) {
                        if (passThroughFilter || predicateProcessor.isTrueForValue(dataStreamPredicate, shape)) {
                            double shapeTotalLength = computeShapeTotalLength(shape);
                            // Each entry is the distance from the previous marker (or from the
                            // start) to the next one, not an absolute position. The list is
                            // consumed with remove(0), so the subclass must return a mutable list.
                            List<Double> markerThresholdsMeters = getThresholdDistances(shapeTotalLength);
                            if (markerThresholdsMeters.size() > 0) {
                                Double currentThreshold = markerThresholdsMeters.remove(0);
                                double accumulatorMeters = 0.0;
                                double processedDistanceMeters = 0.0;
                                // lastLocation is carried across the inner lists, so the gap
                                // between the end of one list and the start of the next counts as
                                // distance, as it does in computeShapeTotalLength.
                                List<List<Location>> geoLocations = shape.getGeoPoints(true);
                                if (geoLocations != null) {
                                    // Walk the shape's points and place a marker each time the current threshold distance is covered
                                    Location lastLocation = null;
                                    for (List<Location> mergedSegmentPoints : geoLocations) {
                                        for (Location segmentPoint : mergedSegmentPoints) {
                                            // The first point only sets lastLocation. Once every
                                            // threshold is used, currentThreshold is null and the
                                            // rest of the points are just skipped through.
                                            if (lastLocation != null && currentThreshold != null) {
                                                double currentSegmentDistanceMeters = GPSUtils.getDistanceInMeters(lastLocation, segmentPoint);
                                                // Example with thresholds 100, 100, 100, accumulator
                                                // 0 and a 250 m segment: the first marker lands 100
                                                // m in, the while loop below adds one at 200 m, and
                                                // 50 m is carried into the next segment.
                                                boolean markerThresholdReached = (accumulatorMeters + currentSegmentDistanceMeters) >= currentThreshold;
                                                if (markerThresholdReached) {
                                                    // The remaining distance needed inside this segment,
                                                    // measured from lastLocation.
                                                    double markDistanceMeters = currentThreshold - accumulatorMeters;
                                                    // processedDistanceMeters is the running sum of the
                                                    // thresholds reached so far, so it is the marker's
                                                    // distance from the start of the shape, and that is
                                                    // what getLabel receives.
                                                    processedDistanceMeters += currentThreshold;
                                                    Location markerLocation = GPSUtils.getLocationAtDistance(lastLocation, segmentPoint, markDistanceMeters);
                                                    Annotation newMarker = createMarker(markerLocation, processedDistanceMeters, shape);
                                                    if (newMarker != null) {
                                                        annotations.add(newMarker);
                                                    }
                                                    if (markerThresholdsMeters.size() > 0) {
                                                        currentThreshold = markerThresholdsMeters.remove(0);
                                                    } else {
                                                        currentThreshold = null;
                                                    }
                                                    // What is left of the segment after the first
                                                    // marker, used to fit more markers into the same
                                                    // segment.
                                                    currentSegmentDistanceMeters -= markDistanceMeters;
                                                    // The strict comparison means a marker that falls
                                                    // exactly on segmentPoint is not placed here. The
                                                    // leftover equals the threshold, so the next segment
                                                    // places it at its start with a mark distance of 0.
                                                    while (currentThreshold != null && currentSegmentDistanceMeters > currentThreshold) {
                                                        markDistanceMeters += currentThreshold;
                                                        processedDistanceMeters += currentThreshold;
                                                        currentSegmentDistanceMeters -= currentThreshold;
                                                        markerLocation = GPSUtils.getLocationAtDistance(lastLocation, segmentPoint, markDistanceMeters);
                                                        newMarker = createMarker(markerLocation, processedDistanceMeters, shape);
                                                        if (newMarker != null) {
                                                            annotations.add(newMarker);
                                                        }
                                                        if (markerThresholdsMeters.size() > 0) {
                                                            currentThreshold = markerThresholdsMeters.remove(0);
                                                        } else {
                                                            currentThreshold = null;
                                                        }
                                                    }
                                                    // Keeps the carried-over distance from going
                                                    // negative before it becomes the new accumulator.
                                                    if (currentSegmentDistanceMeters < 0) {
                                                        currentSegmentDistanceMeters = 0.0;
                                                    }
                                                    // The part of the segment after the last marker
                                                    // starts the count toward the next threshold.
                                                    accumulatorMeters = currentSegmentDistanceMeters;
                                                } else {
                                                    // The threshold was not reached, so the whole
                                                    // segment adds to the distance covered since the
                                                    // last marker.
                                                    accumulatorMeters += currentSegmentDistanceMeters;
                                                }
                                            }
                                            lastLocation = segmentPoint;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void postExecute() {
                    super.postExecute();
                    // The style id matches the one set on each marker's MapStyle in createMarker,
                    // so the subclass can build a style for exactly those markers.
                    setContent(annotations, createStyleIfRequired(getId() + "_marker"));
                }
            });
        } else {
            setContent(new ArrayList<Annotation>(), null);
        }
    }

    /**
     * Sums the point-to-point distances across all inner lists, including the joins between lists.
     * Null geometry or a single point gives 0. The result is only passed to getThresholdDistances.
     */
    private double computeShapeTotalLength(Shape shape) {
        double result = 0;

        Location lastLocation = null;
        List<List<Location>> locations = shape.getGeoPoints(true);
        if (locations != null) {
            for (List<Location> mergedLocationList : locations) {
                for (Location location : mergedLocationList) {
                    if (lastLocation != null) {
                        double currentSegmentDistanceMeters = GPSUtils.getDistanceInMeters(lastLocation, location);
                        result += currentSegmentDistanceMeters;
                    }
                    lastLocation = location;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when getLabel gives null or blank text, so a subclass can suppress a marker.
     * Its distance is still counted by the caller.
     */
    private Annotation createMarker(Location location, double processedDistanceMeters, Shape shape) {
        GenericAnnotation result = null;

        String label = getLabel(shape, processedDistanceMeters);
        if (label != null && !label.trim().equals("")) {
            // Each marker gets a random id, since markers are recreated on every emission and have
            // no stable identity.
            result = new GenericAnnotation(UUID.randomUUID().toString(),
                                           this.featureFactory,
                                           this.bitmapRepository,
                                           this.projectionProxy);
            result.setLocation(location);
            result.setMasterMapElement(shape);
            result.setLabel(label);
            // Markers are display-only, and the shape they belong to is set as their master
            // element.
            result.setSelectable(false);
            MapStyle normalStyle = new MapStyle();
            normalStyle.setId(getId() + "_marker");
            normalStyle.setLabelOriginOffset(this.labelOriginOffset);
            normalStyle.setFontSize(this.labelFontSize);
            normalStyle.setTextColor(this.labelColor);
            result.setNormalMapStyle(normalStyle);
        }

        return result;
    }

    /**
     * Called on the async manager's postExecute path with the stream id plus the marker suffix.
     * The result is published as the style of the new content.
     */
    protected abstract NewMapControlStyle createStyleIfRequired(String styleId);

    /**
     * Returning null or blank text drops the marker at that distance.
     */
    protected abstract String getLabel(Shape shape, double processedDistanceMeters);

    /**
     * Receives the value from computeShapeTotalLength and returns successive spacings in meters.
     * An empty list means no markers for the shape.
     */
    protected abstract List<Double> getThresholdDistances(double shapeTotalLength);

}
