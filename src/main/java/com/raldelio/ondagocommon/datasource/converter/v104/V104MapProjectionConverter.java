/*
 * Reads a map projection from its JSON object: type, reference points, anchor, dimension and
 * rotation. A null input returns null rather than an empty projection. Reference points go to a
 * reference point converter held by this instance; the other values use the base class readers
 * with fallbacks. Converting back to JSON always throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v104;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102ReferencePointConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.Point;

public class V104MapProjectionConverter extends BaseConverter<MapProjection> {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REFERENCE_POINTS = "referencePoints";
    public static final String FIELD_MAP_ANCHOR = "mapAnchor";
    public static final String FIELD_MAP_DIMENSION = "mapDimension";
    public static final String FIELD_MAP_ROTATION = "mapRotation";
    public static final String FIELD_IMAGE_FILE_NAME = "imageFileName";

    private V102ReferencePointConverter referencePointConverter = new V102ReferencePointConverter();

    @Override
    public MapProjection convert(JSONMap jsonMap) {
        MapProjection mapProjection = null;
        if (jsonMap != null) {
            mapProjection = new MapProjection();
            mapProjection.setType(jsonMap.getString(FIELD_TYPE));
            JSONList referencePointsJSON = jsonMap.getList(FIELD_REFERENCE_POINTS);
            // The reference point list is passed on even when its key is absent.
            mapProjection.setReferencePoints(referencePointConverter.convert(referencePointsJSON));
            // The anchor falls back to the origin (0, 0) and the rotation to 0; the dimension has
            // no fallback and stays null when missing.
            mapProjection.setMapAnchor(getPoint(jsonMap, FIELD_MAP_ANCHOR, new Point(0.0, 0.0)));
            mapProjection.setMapDimension(getSize(jsonMap, FIELD_MAP_DIMENSION, null));
            mapProjection.setMapRotation(getNumber(jsonMap, FIELD_MAP_ROTATION, 0.f).floatValue());
        }

        return mapProjection;
    }

    @Override
    public JSONMap convert(MapProjection value) {
        throw new UnsupportedOperationException();
    }

}
