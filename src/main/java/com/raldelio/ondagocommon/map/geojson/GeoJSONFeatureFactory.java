package com.raldelio.ondagocommon.map.geojson;

import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

/**
 * Creates the {@link GeoJSONFeature} of a map element for the map engine.
 */
public interface GeoJSONFeatureFactory {

    /**
     * @param projectionProxy converts the points and locations of the element to world locations
     * @return the feature of the element, or null if the element cannot be drawn as a feature
     */
    GeoJSONFeature createFeature(MapElement mapElement, ProjectionProxy projectionProxy);
}
