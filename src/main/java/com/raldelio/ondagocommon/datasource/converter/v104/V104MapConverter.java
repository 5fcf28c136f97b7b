/*
 * Builds a Map model from one map's JSON object in the v104 layout; the reverse direction always
 * throws. convert reads the scalar fields with fallback values, then hands the projection block,
 * the style list and the object list to three helper converters built once in the constructor from
 * the same bundle installation path. The image file name and size are read from inside the
 * projection block, and the image file name is rewritten in place to a path under the installation
 * directory after the objects are converted. The object converter is given the Map being built
 * before any object is converted.
 */
package com.raldelio.ondagocommon.datasource.converter.v104;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101MapStyleConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102MapObjectConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class V104MapConverter extends MapConverter {

    public static final String FIELD_NAME = "name";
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
     * Joined directly in front of relative image paths with no separator added: "/bundles/a/" plus
     * "map.png" gives "/bundles/a/map.png", while "/bundles/a" would give "/bundles/amap.png".
     */
    private String mapBundleInstallationPath;
    private final V104MapProjectionConverter mapProjectionConverter;
    private final V101MapStyleConverter mapStyleConverter;
    private final V102MapObjectConverter mapObjectConverter;

    /**
     * All three helper converters are created here and reused for every convert call on this
     * instance; numberFactory goes only to the object converter.
     */
    public V104MapConverter(String mapBundleInstallationPath, NumberFactory numberFactory) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        mapProjectionConverter = new V104MapProjectionConverter();
        mapStyleConverter = new V101MapStyleConverter(mapBundleInstallationPath);
        mapObjectConverter = new V102MapObjectConverter(mapBundleInstallationPath, numberFactory);
    }

    @Override
    public Map convert(JSONMap jsonMap) {
        Map map = new Map();
        map.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
        // Fallback values passed here are 1 for the initial zoom, -1 for the minimum and 2 for the
        // maximum; each Number is narrowed to float.
        map.setInitialZoom(getNumber(jsonMap, FIELD_INITIAL_ZOOM, 1.f).floatValue());
        map.setMinZoom(getNumber(jsonMap, FIELD_MIN_ZOOM, -1.f).floatValue());
        map.setMaxZoom(getNumber(jsonMap, FIELD_MAX_ZOOM, 2.f).floatValue());
        JSONMap projectionMap = jsonMap.getMap(FIELD_PROJECTION);
        // Without a projection block the map gets no projection, image file name or size, since
        // all three are read from that block.
        if (projectionMap != null) {
            map.setProjection(mapProjectionConverter.convert(projectionMap));
            // The image file name and size are taken from the raw projection block using the
            // projection converter's key names, apart from the MapProjection object built on the
            // line above.
            map.setImageFilename(getStringMultiLangAndResValue(projectionMap, V104MapProjectionConverter.FIELD_IMAGE_FILE_NAME, null));
            map.setSize(getSize(projectionMap, V104MapProjectionConverter.FIELD_MAP_DIMENSION, null));
        }

        map.setStyles(convertStyles(jsonMap));
        // Styles are already set on the map at this point, and the object converter is handed this
        // same map.
        List<MapObject> objects = convertObjects(jsonMap, map);
        map.setObjects(new IndexedList<MapObject>(objects));
        // Must run after the image file name was set from the projection; with no projection the
        // name is null and nothing changes.
        transformToAbsolutePathImageFileName(map);

        // Centering on the user position falls back to true, and the content offset to null.
        map.setInitiallyCenteredOnUserPosition(getBoolean(jsonMap, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
        map.setInitialContentOffset(getPoint(jsonMap, FIELD_INITIAL_CONTENT_OFFSET, null));

        JSONMap userPositionMap = jsonMap.getMap(FIELD_USER_POSITION);
        // The two style ids are set only when a userPosition block exists; they are copied as
        // plain strings.
        if (userPositionMap != null) {
            map.setUserPositionPointStyleId(userPositionMap.getString(FIELD_USER_POSITION_POINT_STYLE));
            map.setUserPositionPulseStyleId(userPositionMap.getString(FIELD_USER_POSITION_PULSE_STYLE));
        }

        return map;
    }

    @Override
    public JSONMap convert(Map value) {
        // Only the JSON-to-model direction exists for this converter.
        throw new RuntimeException("Unsupported method");
    }

    /**
     * The styles list is passed on even when the key is absent.
     */
    private List<MapStyle> convertStyles(JSONMap mapJSON) {
        JSONList stylesJSON = mapJSON.getList(FIELD_STYLES);
        return mapStyleConverter.convert(stylesJSON);
    }

    /**
     * Converts each object entry in list order; an absent objects list gives an empty list, not
     * null. Objects of type "layer" and their direct children are marked actionable; grandchildren
     * are not touched here.
     */
    private List<MapObject> convertObjects(JSONMap mapJSON, Map map) {
        // setup is called before the loop so the object converter holds this map while every entry
        // is converted.
        mapObjectConverter.setup(map);

        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        JSONList objectsJSON = mapJSON.getList(FIELD_OBJECTS);
        if (objectsJSON != null) {
            for (int i=0; i < objectsJSON.size(); i++) {
                JSONMap objectJSON = objectsJSON.getMap(i);
                MapObject mapObject = mapObjectConverter.convert(objectJSON);
                if ("layer".equals(mapObject.getType())) {
                    mapObject.setActionable(true);
                    for (MapObject child : mapObject.getChildren()) {
                        child.setActionable(true);
                    }
                }
                objects.add(mapObject);
            }
        }

        return objects;
    }

    /**
     * Rewrites every locale and resolution entry of the image file name to
     * mapBundleInstallationPath plus the stored relative path. A second call on the same map would
     * add the prefix again, so it runs once per conversion.
     */
    private void transformToAbsolutePathImageFileName(Map map) {
        MultiLangAndResValue imageFileName = map.getImageFilename();
        if (imageFileName != null) {
            Set<String> langSet = imageFileName.localeSet();
            for (String lang : langSet) {
                MultiValue langImageFileName = imageFileName.getValuesForLocale(lang);
                Set<String> resolutionSet = langImageFileName.keySet();
                for (String resolution : resolutionSet) {
                    String relativePath = (String) langImageFileName.get(resolution);
                    String absolutePath = mapBundleInstallationPath + relativePath;
                    // Writes back under the same locale and resolution, replacing the relative
                    // value.
                    imageFileName.set(lang, resolution, absolutePath);
                }
            }
        }
    }

}
