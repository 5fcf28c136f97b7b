/*
 * Places text labels along shapes taken from another stream, building on MarkerMapDataStream. It
 * supplies three hooks the base class calls. The first gives the label spacing, derived from a
 * buffer length and a configured density. The second gives an optional marker style whose icon is
 * a background image loaded from a local file. The third gives each label's text, taken from
 * either the shape's name or its label.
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
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

public class LabelMarkerMapDataStream extends MarkerMapDataStream {

    private final String backgroundImageFileName;
    private final boolean useShapeNameAsLabel;
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Target spacing between labels, in meters. When it is zero or negative, getThresholdDistances
     * returns an empty list.
     */
    private final double densityInMeters;

    public LabelMarkerMapDataStream(final String markerStyle,
                                    final MapDataStream<Shape> mapDataStream,
                                    final GeoJSONFeatureFactory geoJSONFeatureFactory,
                                    final GenericBitmapFactory bitmapFactory,
                                    final GenericBitmapRepository bitmapRepository,
                                    final AsyncManager asyncManager,
                                    final Predicate filter,
                                    final ProjectionProxy projectionProxy,
                                    final double densityInMeters,
                                    final Point labelAnchor,
                                    final int labelFontSize,
                                    final Color labelColor,
                                    final String backgroundImageFileName,
                                    final boolean useShapeNameAsLabel,
                                    final Size labelSize,
                                    final Integer labelMaxWidth,
                                    final MapObject mapObject) {
        super(
                markerStyle,
                mapDataStream,
                geoJSONFeatureFactory,
                bitmapRepository,
                asyncManager,
                filter,
                projectionProxy,
                labelAnchor,
                labelFontSize,
                labelColor,
                labelSize,
                labelMaxWidth,
                mapObject
        );
        this.bitmapFactory = bitmapFactory;
        this.backgroundImageFileName = backgroundImageFileName;
        this.useShapeNameAsLabel = useShapeNameAsLabel;
        this.densityInMeters = densityInMeters;
    }

    /**
     * Returns distances in meters, worked out from the buffer length compared with
     * densityInMeters.
     */
    @Override
    protected List<Double> getThresholdDistances(final double bufferInMeters) {
        List<Double> thresholdDistances = new ArrayList<>();
        if(this.densityInMeters > 0.0) {
            // When the buffer is shorter than the density, there is a single distance at half the
            // buffer. For example, density 100 and buffer 50 give [25].
            if (bufferInMeters < this.densityInMeters) {
                thresholdDistances.add(bufferInMeters / 2.0);
            } else if (bufferInMeters >= this.densityInMeters && bufferInMeters <= (this.densityInMeters * 2.0)) {
                thresholdDistances.add(bufferInMeters / 4.0);
                thresholdDistances.add(thresholdDistances.get(0) * 2.0);
            } else {
                // For longer buffers, the result holds ceil(buffer / density) minus one copies of
                // the density. For example, density 100 and buffer 350 give ceil(3.5) = 4, so
                // [100, 100, 100]; buffer 400 also gives 4 and three entries.
                int thresholdSum = (int) Math.ceil(bufferInMeters / this.densityInMeters);
                for (int i = 1; i < thresholdSum; i++) {
                    thresholdDistances.add(this.densityInMeters);
                }
            }
        }
        return thresholdDistances;
    }

    /**
     * Returns null when no background image is set. Otherwise it returns a style with the given id
     * whose icon is built from the local image file at the inherited labelSize.
     */
    @Override
    protected NewMapControlStyle createStyleIfRequired(String styleId) {
        GenericNewMapControlStyle newMapControlStyle = null;
        if(this.backgroundImageFileName != null) {
            newMapControlStyle = new GenericNewMapControlStyle();
            newMapControlStyle.setId(styleId);
            newMapControlStyle.setIcon(this.bitmapFactory.createMapIconFromLocalFile(this.backgroundImageFileName, this.labelSize));
        }
        return newMapControlStyle;
    }

    @Override
    protected String getLabel(Shape shape, double thresholdDistanceInMeters) {
        // The threshold distance is not used, so every label on a shape gets the same text.
        return useShapeNameAsLabel ? shape.getName() : shape.getLabel();
    }
}
