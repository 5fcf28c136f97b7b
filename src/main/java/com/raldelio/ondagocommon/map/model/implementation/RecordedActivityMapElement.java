/*
 * Wraps a recorded activity as a map element that can be hidden and starts hidden, and reports the
 * latitude and longitude rectangle that encloses the activity's points. The constructor passes the
 * activity id, factories and projection to the base element, sets the name and icon, then computes
 * the bounds once with extractBounds, so later changes to the activity's segments do not show in
 * the bounds. getName falls back to the constructor's name argument when the base class reports
 * none. Feature property updates do nothing, and both type and origin are null.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElementWithBounds;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.List;

public class RecordedActivityMapElement extends GenericMapElement implements MapElementWithBounds {

    private final RecordedActivity recordedActivity;

    /**
     * Fallback that getName returns whenever the base class reports a null name.
     */
    private final String defaultName;

    /**
     * Northwest corner of the activity's points (largest latitude, smallest longitude); null when
     * no segment has a point with a location.
     */
    private Location topLeftBounds;

    /**
     * Southeast corner (smallest latitude, largest longitude); null in the same cases as
     * topLeftBounds.
     */
    private Location bottomRightBounds;

    public RecordedActivityMapElement(RecordedActivity recordedActivity,
                                      GeoJSONFeatureFactory geoJSONFeatureFactory,
                                      GenericBitmapRepository bitmapRepository,
                                      String name, GenericBitmap iconBitmap, ProjectionProxy projectionProxy) {
        // The activity must be non-null here, because its id is read before any other step.
        super(recordedActivity.getId(), geoJSONFeatureFactory, bitmapRepository, projectionProxy);
        this.recordedActivity = recordedActivity;
        this.defaultName = name;
        setHideable(true);
        // Starts hidden, so callers must make it visible themselves.
        setVisible(false);
        setName(recordedActivity.getName());

        setIconBitmap(iconBitmap);

        // Must run after recordedActivity is assigned, since it reads that field.
        extractBounds();
    }

    public RecordedActivity getRecordedActivity() {
        return recordedActivity;
    }

    @Override
    public String getName() {
        String name = super.getName();
        if (name != null) {
            return name;
        }
        return defaultName;
    }

    public Location getTopLeftBounds() {
        return topLeftBounds;
    }

    public Location getBottomRightBounds() {
        return bottomRightBounds;
    }

    private void extractBounds() {
        if (recordedActivity != null) {
            List<RecordedActivitySegment> segments = recordedActivity.getSegments();
            if (segments != null && segments.size() > 0) {

                // Each extreme starts at the opposite end of its valid range, so the first located
                // point replaces all four. For example, points (45.1, 7.6) and (45.3, 7.4) end
                // with maxLat 45.3, minLat 45.1, minLng 7.4 and maxLng 7.6, giving top-left (45.3,
                // 7.4) and bottom-right (45.1, 7.6).
                double maxLat = -90;
                double minLng = 180;
                double minLat = 90;
                double maxLng = -180;

                for (RecordedActivitySegment segment: segments) {
                    List<GeoPoint> geoPoints = segment.getGeoPoints();
                    if (geoPoints != null) {
                        for (GeoPoint geoPoint : geoPoints) {
                            Location location = geoPoint.getLocation();
                            if (location != null) {
                                // max lat
                                maxLat = Math.max(maxLat, location.getLatitude());
                                // min lat
                                minLat = Math.min(minLat, location.getLatitude());
                                // min lng
                                minLng = Math.min(minLng, location.getLongitude());
                                // max lng
                                maxLng = Math.max(maxLng, location.getLongitude());
                            }
                        }
                    }
                }
                topLeftBounds = new Location(maxLat, minLng);
                bottomRightBounds = new Location(minLat, maxLng);
            }
        }
        // If segments exist but none has a located point, the extremes keep their start values and
        // the corners equal these sentinel locations, so they are reset to null. A corner that
        // really lands on these exact values is cleared too.
        if (new Location(-90f, 180f).equals(topLeftBounds)) {
            topLeftBounds = null;
        }
        if (new Location(90f, -180f).equals(bottomRightBounds)) {
            bottomRightBounds = null;
        }
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    protected void updateFeatureProperties(GeoJSONFeature feature, NewMapControlStyle mapControlStyle,
                                        NewMapControlStyle selectedMapControlStyle,
                                           NewMapControlStyle labelStyle, List<Float> metric, int bearing,
                                           ProjectionProxy projectionProxy,
                                           List<StylePredicate> stylePredicates) {
        // do not do anything
    }

    @Override
    public Point getOrigin() {
        return null;
    }
}
