/*
 * Builds a Map model from a JSON map document in one direction only; converting a Map back to JSON
 * throws. convert fills the map's plain fields first, then the projection, then the styles, and
 * only then the objects. That order matters because the object converter is bound to the partly
 * built map and reads its size, projection implementation and styles while it converts each
 * object. The three sub-converters are created once per instance and share the bundle installation
 * path. That path is put in front of the map image file names and the object icon file names.
 */
package com.raldelio.ondagocommon.datasource.converter.v102;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101MapStyleConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class V102MapConverter extends MapConverter {
    public static final String FIELD_NAME = "name";
    public static final String FIELD_IMAGE_FILE_NAME = "imageFileName";
    public static final String FIELD_MAP_DIMENSION = "mapDimension";
    public static final String FIELD_INITIAL_ZOOM = "initialZoom";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_PROJECTION = "projection";
    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_OBJECTS = "objects";
    public static final String FIELD_INITIALLY_CENTERED_ON_USER_POSITION = "initiallyCenteredOnUserPosition";
    public static final String FIELD_INITIAL_CONTENT_OFFSET = "initialContentOffset";
    public static final String FIELD_USER_POSITION = "userPosition";
    public static final String FIELD_USER_POSITION_POINT_STYLE = "pointStyle";
    public static final String FIELD_USER_POSITION_PULSE_STYLE = "pulseStyle";

    /**
     * Prefix joined directly in front of relative file names with no separator added, so it must
     * carry its own trailing separator if the names have no leading one.
     */
    private String mapBundleInstallationPath;
    private final V102MapProjectionConverter mapProjectionConverter;
    private final V101MapStyleConverter mapStyleConverter;
    /**
     * Holds state: convertObjects binds it to each map being built through setup, and it keeps a
     * reference to the most recent map between calls.
     */
    private final V102MapObjectConverter mapObjectConverter;

    public V102MapConverter(String mapBundleInstallationPath, NumberFactory numberFactory) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.mapProjectionConverter = new V102MapProjectionConverter();
        this.mapStyleConverter = new V101MapStyleConverter(mapBundleInstallationPath);
        this.mapObjectConverter = new V102MapObjectConverter(mapBundleInstallationPath, numberFactory);
    }

    @Override
    public Map convert(JSONMap json) {
        Map map = new Map();
        
        map.setName(getStringMultiValue(json, FIELD_NAME, null));
        map.setImageFilename(getStringMultiLangAndResValue(json, FIELD_IMAGE_FILE_NAME, null));
        map.setSize(getSize(json, FIELD_MAP_DIMENSION, null));
        // Defaults when a key is absent: initial zoom 1, min zoom -1, max zoom 2.
        map.setInitialZoom(getNumber(json, FIELD_INITIAL_ZOOM, 1f).floatValue());
        map.setMinZoom(getNumber(json, FIELD_MIN_ZOOM, -1f).floatValue());
        map.setMaxZoom(getNumber(json, FIELD_MAX_ZOOM, 2f).floatValue());

        JSONMap projectionJson = json.getMap(FIELD_PROJECTION);
        if (projectionJson != null) {
            MapProjection projection = mapProjectionConverter.convert(projectionJson);
            // Uses the size read above, so setSize must stay before this block.
            projection.setMapDimension(map.getSize());
            projection.setMapAnchor(new Point(0, 0));  // Absolute anchor point (map origin)
            map.setProjection(projection);
        }

        // Styles must be on the map before the objects are converted, because each object's style
        // and selectedStyle ids are looked up with map.getStyle.
        map.setStyles(convertStyles(json));

        // Converts the objects against the partly built map, which by now carries its size,
        // projection and styles.
        List<MapObject> mapObjects = convertObjects(json, map);
        map.setObjects(new IndexedList<>(mapObjects));

        // Transform the imageFilename to absolute path, which is installation path + value
        transformToAbsolutePathImageFileName(map);

        map.setInitiallyCenteredOnUserPosition(getBoolean(json, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
        map.setInitialContentOffset(getPoint(json, FIELD_INITIAL_CONTENT_OFFSET, null));

        // The user-position block is optional; when it is absent, neither style id is set.
        JSONMap userPositionJson = json.getMap(FIELD_USER_POSITION);
        if (userPositionJson != null) {
            map.setUserPositionPointStyleId(userPositionJson.getString(FIELD_USER_POSITION_POINT_STYLE));
            map.setUserPositionPulseStyleId(userPositionJson.getString(FIELD_USER_POSITION_PULSE_STYLE));
        }

        return map;
    }

    @Override
    public SimpleJSONMap convert(Map model) {
        // The Map model support only on-way conversion which is from JSON to the model
        throw new RuntimeException("Unsupported method");
    }

    //////////////////////////////////////////////////////////////////
    // Helper methods
    private List<MapStyle> convertStyles(JSONMap json) {
        JSONList jsonList = json.getList(FIELD_STYLES);

        return mapStyleConverter.convert(jsonList);
    }

    /**
     * Binds the object converter to the map, then converts each entry of the objects list in
     * order; a missing list gives an empty result. Objects of type layer are marked actionable,
     * along with their direct children but not deeper descendants.
     */
    private List<MapObject> convertObjects(JSONMap json, Map map) {
        mapObjectConverter.setup(map);

        List<MapObject> result = new ArrayList<>();
        JSONList jsonList = json.getList(FIELD_OBJECTS);

        if (jsonList != null) {
            for (int i = 0; i < jsonList.size(); i++) {
                JSONMap jsonObj = jsonList.getMap(i);
                MapObject obj = mapObjectConverter.convert(jsonObj);

                if ("layer".equals(obj.getType())) {
                    obj.setActionable(true);

                    for (MapObject childObject : obj.getChildren()) {
                        childObject.setActionable(true);
                    }
                }

                result.add(obj);
            }
        }

        return result;
    }

    /**
     * Rewrites every locale and resolution entry of the image file name as the installation path
     * plus the stored value, e.g. path /data/bundle/ and value map.png become
     * /data/bundle/map.png. Entries change in place, so running this twice on the same map would
     * add the prefix twice.
     */
    private void transformToAbsolutePathImageFileName(Map map) {
        // Transform the image file name
        MultiLangAndResValue imageFilename = map.getImageFilename();
        if (imageFilename != null) {
            for (String locale : (Set<String>) imageFilename.localeSet()) {
                MultiValue<String> localeValues = imageFilename.getValuesForLocale(locale);

                for (String resType : localeValues.keySet()) {
                    String relativePath = localeValues.get(resType);
                    imageFilename.set(locale, resType, mapBundleInstallationPath + relativePath);
                }
            }
        }
    }
}
