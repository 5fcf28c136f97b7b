/*
 * Builds a MapProjection from its JSON description, passing reference points, reference areas and
 * dead areas to their own converters and the first tile entry to a tile detail converter. A null
 * input returns null rather than an empty projection.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102ReferencePointConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapTileDetailConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.Point;

public class V105MapProjectionConverter extends BaseConverter<MapProjection> {

    public static final String FIELD_REFERENCE_POINTS = "referencePoints";
    public static final String FIELD_REFERENCE_AREAS = "referenceAreas";
    public static final String FIELD_DEAD_AREAS = "deadAreas";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_MAP_ANCHOR = "mapAnchor";
    public static final String FIELD_MAP_DIMENSION = "mapDimension";
    public static final String FIELD_MAP_ROTATION = "mapRotation";
    public static final String FIELD_IMAGE_FILE_NAME = "imageFileName";
    public static final String FIELD_TILES = "tiles";

    /**
     * The sub-converters are created per instance and reused on each call.
     */
    private final V102ReferencePointConverter referencePointConverter = new V102ReferencePointConverter();
    private final V105ReferenceAreaConverter referenceAreaConverter = new V105ReferenceAreaConverter();
    private final V105DeadAreaConverter deadAreaConverter = new V105DeadAreaConverter();
    private final V110MapTileDetailConverter mapTileDetailConverter = new V110MapTileDetailConverter();

    @Override
    public MapProjection convert(JSONMap jsonMap) {
        MapProjection mp = null;
        if (jsonMap != null) {
            mp = new MapProjection();
           mp.setType(jsonMap.getString(FIELD_TYPE));
           mp.setReferencePoints(referencePointConverter.convert(jsonMap.getList(FIELD_REFERENCE_POINTS)));
           mp.setRefereanceAreas(referenceAreaConverter.convert(jsonMap.getList(FIELD_REFERENCE_AREAS)));
           mp.setDeadAreas(deadAreaConverter.convert(jsonMap.getList(FIELD_DEAD_AREAS)));
           // A missing anchor falls back to the point (0, 0) and a missing rotation to 0, while a
           // missing dimension stays null.
           mp.setMapAnchor(getPoint(jsonMap, FIELD_MAP_ANCHOR, new Point(0.0, 0.0)));
           mp.setMapDimension(getSize(jsonMap, FIELD_MAP_DIMENSION, null));
           mp.setMapRotation(getNumber(jsonMap, FIELD_MAP_ROTATION, 0.0F).floatValue());

           // Only the first entry of "tiles" is converted and later entries are ignored; an absent
           // or empty list leaves the tile detail unset.
           JSONList list = jsonMap.getList(FIELD_TILES);
           if (list != null && list.size() > 0) {
               JSONMap tileInfo = list.getMap(0);
               mp.setMapTileDetail(mapTileDetailConverter.convert(tileInfo));
           }
        }
        return mp;
    }

    /**
     * Conversion runs one way only; serializing a projection throws UnsupportedOperationException.
     */
    @Override
    public JSONMap convert(MapProjection object) {
        throw new UnsupportedOperationException();
    }
}
