/*
 * Builds a ReferenceArea from its JSON form. Nested areas under referenceAreas go back through
 * this converter's own list conversion. Reference points go through V102ReferencePointConverter.
 * Each referenceShape entry yields both a planar Point and a geographic Location.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102ReferencePointConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;

import java.util.ArrayList;
import java.util.List;

public class V105ReferenceAreaConverter extends BaseConverter<ReferenceArea> {

    public static final String FIELD_REFERENCE_POINTS = "referencePoints";
    public static final String FIELD_REFERENCE_AREAS = "referenceAreas";
    public static final String FIELD_REFERENCE_SHAPE = "referenceShape";

    /**
     * One point converter serves every level of the nested tree, since child areas are converted
     * by this same instance.
     */
    private final V102ReferencePointConverter referencePointConverter = new V102ReferencePointConverter();


    @Override
    public ReferenceArea convert(JSONMap jsonMap) {

        // This is recursive: the child areas are converted by this same class. Each child is
        // therefore built from its own referenceAreas, referencePoints and referenceShape before
        // the parent is assembled.
        List<ReferenceArea> referenceAreas = convert(jsonMap.getList(FIELD_REFERENCE_AREAS));

        //
        // reference points
        //
        JSONList referencePointsJson = jsonMap.getList(FIELD_REFERENCE_POINTS);
        List<Reference> referencePoints = referencePointConverter.convert(referencePointsJson);

        //
        // Reference shape
        //
        List<Point> referencePointShape = new ArrayList<Point>();
        List<Location> referenceShape = new ArrayList<Location>();
        JSONList referenceShapeJson = jsonMap.getList(FIELD_REFERENCE_SHAPE);
        // Each shape entry must carry x, y, latitude and longitude, and none has a default here.
        // The two lists grow in step, so index i in each comes from the same entry. An entry
        // {x:10, y:20, latitude:1.5, longitude:2.5} adds Point(10, 20) and Location(1.5, 2.5) at
        // the same position.
        for (int i = 0; i < referenceShapeJson.size(); i++) {
            JSONMap shapePointMap = referenceShapeJson.getMap(i);
            referencePointShape.add(new Point(shapePointMap.getNumber("x").doubleValue(), shapePointMap.getNumber("y").doubleValue()));
            referenceShape.add(new Location(shapePointMap.getNumber("latitude").doubleValue(), shapePointMap.getNumber("longitude").doubleValue()));
        }

        // Argument order matters: child areas, reference points, planar shape, then geographic
        // shape.
        ReferenceArea referenceArea = new ReferenceArea(referenceAreas, referencePoints, referencePointShape, referenceShape);

        return referenceArea;
    }

    @Override
    public JSONMap convert(ReferenceArea object) {
        return null;
    }
}
