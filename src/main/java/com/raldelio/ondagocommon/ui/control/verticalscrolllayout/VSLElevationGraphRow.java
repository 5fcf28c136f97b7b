package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates UI data model for elevation graph row in vertical scrolling layout
 *
 */

public class VSLElevationGraphRow extends VSLFormRow<List<GeoPoint>> {
    /** Label to display */
    private String label;
    /** Computed graph points */
    private List<Point> graphPoints;

    public VSLElevationGraphRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager, String label) {
        super(tokenResolver, contextTokenDataObject, resourceManager);
        setLabel(label);
    }

    /**
     * Gets row label
     * @return Row label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets row label
     * @param label New row label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets list of graph points
     * @return List of graph points
     */
    public List<Point> getGraphPoints() {
        return this.graphPoints;
    }

    /**
     * Sets list of geo point value
     * @param value List of location data points to be graphed
     */
    @Override
    public void setValue(List<GeoPoint> value) {
        // The base class stores and notifies first, then the graph is rebuilt from the list passed
        // in. The graph is rebuilt even when the base class saw no change.
        super.setValue(value);
        updateGraphPoints(value);
    }

    /**
     * Updates list of graph points from list of geo points
     * @param geoPoints List of geo points
     */
    private void updateGraphPoints(List<GeoPoint> geoPoints) {
        // Builds (distance along track, altitude) points; a null list gives no points. A new list is
        // made on every call, so a reference held by a caller is never changed.
        graphPoints = new ArrayList<Point>();
        if(geoPoints == null) {
            return;
        }
        Location prevLocation = null;
        double totalDistance = 0;
        for(GeoPoint gp : geoPoints) {
            Location location = gp.getLocation();
            double distanceBetweenPoints;
            // Example: A, then B 120 m from A, then C at B's position, then D 80 m from B gives x
            // values 0, 120, 200. C is dropped because its distance is 0.
            if(location != null && prevLocation != null) {
                distanceBetweenPoints = GPSUtils.getDistanceInMeters(prevLocation, location);
                if(distanceBetweenPoints > 0) {
                    totalDistance += distanceBetweenPoints;
                } else {
                    // Points at zero distance are skipped, and the previous location is kept, not
                    // replaced.
                    continue;
                }
                graphPoints.add(new Point(totalDistance, gp.getAltitude()));
            } else if(location != null && prevLocation == null){
                // The first point with a location starts the graph at distance 0.
                graphPoints.add(new Point(0, gp.getAltitude()));
            } else {
                // Points without a location are skipped without breaking the chain; the next
                // located point is measured from the last kept one.
                continue;
            }
            prevLocation = location;
        }
    }

}
