/*
 * Checks whether a map element's geometry has enough points to be saved. Elements that are not
 * shapes always pass. A polygon or multi-polygon needs at least 3 points in every group, and any
 * other shape type needs at least 2. On failure the result carries the matching message from
 * MapObjectDetailSpecResources.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.model.Location;

import java.util.List;
import java.util.Objects;

public class MapObjectDetailSpecValidator {
    public DetailSpec.ValidationResult validateGeometry(MapElement mapElement) {
        if (mapElement instanceof Shape) {
            Shape mapShape = (Shape)mapElement;
            // Only POLYGON and MULTI_POLYGON take the 3-point rule; every other shape type is
            // treated as a line.
            boolean mustBePolygon = Shape.Type.POLYGON.equals(mapShape.getShapeType()) || Shape.Type.MULTI_POLYGON.equals(mapShape.getShapeType());
            List<List<Location>> groups = mapShape.getGeoPoints(false);
            // A null or empty group list skips the loop and falls through to the failure result
            // for the shape's type.
            if (groups != null && groups.size() > 0) {
                boolean enoughPoints = true;
                for (List<Location> points:groups) {
                    // The first group that is too short stops the scan, so later groups are
                    // neither checked nor closed.
                    if ((!mustBePolygon && points.size() < 2) || (mustBePolygon && points.size() < 3)) {
                        // not enough points
                        enoughPoints = false;
                        break;
                    }
                    // Closes an open ring by appending its first point to the list returned by
                    // getGeoPoints. For example, a group A,B,C becomes A,B,C,A. Groups already
                    // ending on their first point are left as they are.
                    if (mustBePolygon && !Objects.equals(points.get(0), points.get(points.size() - 1))) {
                        // close polygons that are not closed
                        points.add(points.get(0));

                    }
                }
                if (enoughPoints) {
                    // all groups have enough points
                    return new DetailSpec.ValidationResult(true, null);
                }
            }

            if (mustBePolygon) {
                return new DetailSpec.ValidationResult(false, MapObjectDetailSpecResources.INVALID_SHAPE_MUST_HAVE_AT_LEAST_3_POINTS.toMultiValue());
            }
            return new DetailSpec.ValidationResult(false, MapObjectDetailSpecResources.INVALID_SHAPE_MUST_HAVE_AT_LEAST_2_POINTS.toMultiValue());
        }

        return new DetailSpec.ValidationResult(true, null);
    }
}
