/*
 * Builds a dead area from a JSON list of shape points, each an object with numeric x and y read as
 * doubles. An absent list gives a dead area with no points, and points keep the list order.
 * Converting back to JSON always throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.DeadArea;

import java.util.ArrayList;

public class V105DeadAreaConverter extends BaseConverter<DeadArea> {

    public static final String FIELD_SHAPE_POINTS = "shapePoints";

    @Override
    public DeadArea convert(JSONMap fromObject) {
        JSONList pointsJSON = fromObject.getList(FIELD_SHAPE_POINTS);
        ArrayList<Point> points = new ArrayList<>();
        if (pointsJSON != null) {
            for (int i = 0; i < pointsJSON.size(); i++) {
                JSONMap pointMap = pointsJSON.getMap(i);
                // Coordinates are read straight from the point object with no fallback value.
                Point point = new Point(pointMap.getNumber("x").doubleValue(),
                        pointMap.getNumber("y").doubleValue());
                points.add(point);
            }
        }

        return new DeadArea(points);
    }

    @Override
    public SimpleJSONMap convert(DeadArea toObject) {
        throw new UnsupportedOperationException();
    }

}
