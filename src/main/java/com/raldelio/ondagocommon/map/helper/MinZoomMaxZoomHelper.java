package com.raldelio.ondagocommon.map.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Collects the zoom levels at which the visibility of a set of objects changes: the distinct minimum
 * and maximum zooms of the objects, in ascending order.
 *
 * @param <TYPE> type of the objects
 */
public class MinZoomMaxZoomHelper<TYPE extends ZoomSensitive> {

    private final TreeSet<Float> availableZoomStops = new TreeSet<>();

    /**
     * Replaces the zoom stops by those of the given objects.
     */
    public synchronized void setAvailableObjects(List<TYPE> objects) {
        availableZoomStops.clear();
        if (objects != null) {
            for (TYPE object : new ArrayList<>(objects)) {
                if (object != null) {
                    availableZoomStops.add(object.getMinZoom());
                    availableZoomStops.add(object.getMaxZoom());
                }
            }
        }
    }

    /**
     * @return a copy of the zoom stops, in ascending order
     */
    public synchronized List<Float> getAvailableZoomStops() {
        return new ArrayList<>(availableZoomStops);
    }

    public synchronized void clear() {
        availableZoomStops.clear();
    }
}
