/*
 * Places distance markers along shapes at a fixed step through the marker stream it extends. Each
 * marker's label is the formatted distance, split over two lines, and its icon is drawn from the
 * stroke and fill colours.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

public class DistanceMarkerMapDataStream extends MarkerMapDataStream
{
    private final GenericBitmapFactory bitmapFactory;
    private final ResourceManager resourceManager;
    /**
     * Step between markers in the same units as overallDistance. A value of zero or less produces
     * no markers.
     */
    private final double thresholdDistance;

    private final Color strokeColor;
    private final Color fillColor;

    public DistanceMarkerMapDataStream(String id, MapDataStream<Shape> dataStream, GeoJSONFeatureFactory featureFactory,
                                       GenericBitmapFactory bitmapFactory, GenericBitmapRepository bitmapRepository, ResourceManager resourceManager,
                                       AsyncManager asyncManager, Predicate updatePredicate, ProjectionProxy projectionProxy, double thresholdDistance,
                                       Color strokeColor, Color fillColor, Color textColor, int elementTransparency, Size mapObjectSize, Integer zoomLevel, MapObject mapObject)
    {
        super(id, dataStream, featureFactory, bitmapRepository, asyncManager, updatePredicate, projectionProxy, new Point(0, 0), elementTransparency, textColor, mapObjectSize, zoomLevel, mapObject);

        this.bitmapFactory = bitmapFactory;
        this.resourceManager = resourceManager;
        this.thresholdDistance = thresholdDistance;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
    }

    /**
     * Returns one entry per marker, each holding the step length. For a step of 1000: an overall
     * distance of 3500 gives 1000, 1000, 1000; an overall distance of 3000 gives only two, because
     * the loop stops when the running total reaches the overall distance.
     */
    @Override
    protected List<Double> getThresholdDistances(double overallDistance)
    {
        List<Double> thresholdDistances = new ArrayList<>();

        if (thresholdDistance > 0)
        {
            double distance = thresholdDistance;
            while (distance < overallDistance)
            {
                thresholdDistances.add(thresholdDistance);
                distance += thresholdDistance;
            }
        }

        return thresholdDistances;
    }

    /**
     * Builds a new style on every call, using the label as its id and an icon drawn from this
     * stream's two colours.
     */
    @Override
    protected NewMapControlStyle createStyleIfRequired(String label)
    {
        final GenericNewMapControlStyle markerStyle = new GenericNewMapControlStyle();
        markerStyle.setId(label);
        markerStyle.setIcon(bitmapFactory.createDistanceMarker(strokeColor, fillColor));
        return markerStyle;
    }

    @Override
    protected String getLabel(Shape shape, double distance)
    {
        // Spaces become line breaks, so the number and the unit sit on separate lines. The shape
        // argument is not used.
        return resourceManager.formatDistanceToLargeUnit(distance).replace(" ", "\n");
    }
}
