/*
 * Converts a map's projection JSON into a MapProjection carrying its type, reference points,
 * reference areas, dead areas, covering bounds, anchor, dimension, rotation and tile detail. Lists
 * and nested objects go to sub-converters built once in the constructor, while scalars are read
 * with defaults. A null input yields null, and converting back to JSON throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102ReferencePointConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105DeadAreaConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105ReferenceAreaConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.Point;

public class V110MapProjectionConverter extends BaseConverter<MapProjection> {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REFERENCE_POINTS = "referencePoints";
    public static final String FIELD_REFERENCE_AREAS = "referenceAreas";
    public static final String FIELD_DEAD_AREAS = "deadAreas";
    public static final String FIELD_COVERING_BOUNDS = "coveringBounds";
    public static final String FIELD_MAP_ANCHOR = "mapAnchor";

    public static final String FIELD_MAP_DIMENSION = "mapDimension";
    public static final String FIELD_MAP_ROTATION = "mapRotation";
    public static final String FIELD_TILES = "tiles";
    public static final String FIELD_IMAGE_FILE_NAME = "imageFileName";


    private final V102ReferencePointConverter referencePointConverter;
    private final V105ReferenceAreaConverter referenceAreaConverter;
    private final V105DeadAreaConverter deadAreaConverter;
    private final V110CoveringBoundsConverter coveringBoundsConverter;

    private final V110MapTileDetailConverter mapTileDetailConverter;


    public V110MapProjectionConverter() {
        referencePointConverter = new V102ReferencePointConverter();
        referenceAreaConverter = new V105ReferenceAreaConverter();
        deadAreaConverter = new V105DeadAreaConverter();
        coveringBoundsConverter = new V110CoveringBoundsConverter();

        mapTileDetailConverter = new V110MapTileDetailConverter();
    }

    @Override
    public MapProjection convert(JSONMap json) {

        MapProjection mapProjection = null;

        if(json != null) {
            mapProjection = new MapProjection();

            mapProjection.setType(json.getString(FIELD_TYPE));
            // Lists and maps are passed straight through even when their key is absent, leaving
            // null handling to each sub-converter.
            mapProjection.setReferencePoints(referencePointConverter.convert((json.getList(FIELD_REFERENCE_POINTS))));
            mapProjection.setRefereanceAreas(referenceAreaConverter.convert(json.getList((FIELD_REFERENCE_AREAS))));
            mapProjection.setDeadAreas(deadAreaConverter.convert(json.getList((FIELD_DEAD_AREAS))));
            mapProjection.setCoveringBounds(coveringBoundsConverter.convert(json.getMap(FIELD_COVERING_BOUNDS)));
            // Missing values default to an anchor of (0, 0), a null dimension and a rotation of 0.
            mapProjection.setMapAnchor(getPoint(json, FIELD_MAP_ANCHOR, new Point(0.0, 0.0)));
            mapProjection.setMapDimension(getSize(json, FIELD_MAP_DIMENSION, null));
            mapProjection.setMapRotation(getNumber(json, FIELD_MAP_ROTATION, 0f).floatValue());

            JSONList tilesJSON = json.getList(FIELD_TILES);

            // only the first group of tiles is used
            if ((tilesJSON != null) && (tilesJSON.size() > 0)) {
                // An empty or absent tiles list leaves the tile detail unset.
                JSONMap mapTileGroupJSON = tilesJSON.getMap(0);
                mapProjection.setMapTileDetail(mapTileDetailConverter.convert(mapTileGroupJSON));
            }
        }

        return mapProjection;
    }

    @Override
    public JSONMap convert(MapProjection object) {
        // Reverse conversion is not supported and always throws.
        throw new UnsupportedOperationException();
    }
}
