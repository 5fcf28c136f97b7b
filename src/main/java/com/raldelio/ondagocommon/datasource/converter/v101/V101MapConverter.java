/*
 * Builds a Map model from map-bundle JSON, reading scalar fields with defaults and handing the
 * projection, the styles and the layer objects to the sub-converters created in the constructor.
 * The order inside convert matters: size, projection and styles are set on the model before the
 * objects are converted, because the object converter reads all three from the model. Relative
 * image names are made absolute with the installation path. Only the JSON-to-model direction is
 * implemented; the reverse throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class V101MapConverter extends MapConverter {
    // base fields
    public static final String FIELD_NAME = "name";
    public static final String FIELD_IMAGE_FILE_NAME = "imageFileName";
    public static final String FIELD_MAP_DIMENSION = "mapDimension";

    public static final String FIELD_INITIAL_ZOOM = "initialZoom";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";

    // other fields
    public static final String FIELD_PROJECTION = "projection";
    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_LAYERS = "layers";
    public static final String FIELD_LIVE_DATA = "liveData";

    public static final String FIELD_INITIALLY_CENTERED_ON_USER_POSITION = "initiallyCenteredOnUserPosition";
    public static final String FIELD_INITIAL_CONTENT_OFFSET = "initialContentOffset";
    public static final String FIELD_USER_POSITION = "userPosition";

    public static final String FIELD_USER_POSITION_POINT_STYLE = "pointStyle";
    public static final String FIELD_USER_POSITION_PULSE_STYLE = "pulseStyle";

    /**
     * Joined to relative file names by plain string concatenation with no separator added, so
     * "/bundle/" plus "map.png" gives "/bundle/map.png".
     */
    private String mapBundleInstallationPath;
    private V101MapProjectionConverter mapProjectionConverter;
    private V101MapStyleConverter mapStyleConverter;
    private V101MapObjectConverter mapObjectConverter;

    /**
     * All sub-converters get the same installation path, so map, style and object files resolve
     * against one directory.
     */
    public V101MapConverter(String installationPath, NumberFactory numberFactory) {
        mapBundleInstallationPath = installationPath;
        mapProjectionConverter = new V101MapProjectionConverter();
        mapStyleConverter = new V101MapStyleConverter(installationPath);
        mapObjectConverter = new V101MapObjectConverter(installationPath, numberFactory);
    }

    @Override
    public Map convert(JSONMap json) {
        Map model = new Map();

        model.setName(getStringMultiValue(json, FIELD_NAME, null));
        model.setImageFilename(getStringMultiLangAndResValue(json, FIELD_IMAGE_FILE_NAME, null));
        model.setSize(getSize(json, FIELD_MAP_DIMENSION, null));

        // Absent zoom fields default to 1 (initial), -1 (minimum) and 2 (maximum); getNumber
        // returns a Number, narrowed here to float.
        model.setInitialZoom(getNumber(json, FIELD_INITIAL_ZOOM, 1f).floatValue());
        model.setMinZoom(getNumber(json, FIELD_MIN_ZOOM, -1f).floatValue());
        model.setMaxZoom(getNumber(json, FIELD_MAX_ZOOM, 2f).floatValue());

        // map projection
        JSONMap jsonProjection = json.getMap(FIELD_PROJECTION);
        // The projection is optional; without it the object converter computes no origins from
        // object locations.
        if (jsonProjection != null) {
            MapProjection projection = mapProjectionConverter.convert(jsonProjection);
            model.setProjection(projection);
        }

        // set styles
        model.setStyles(convertStyles(json));

        // Must run after size, projection and styles are set, because convertObjects gives this
        // partly built model to the object converter, which reads the projection at setup and the
        // size and styles during each conversion.
        List<MapObject> objects = convertObjects(json, model);
        model.setObjects(new IndexedList<>(objects));
        // Must run once per model, since each call prefixes the installation path again.
        transformToAbsolutePathImageFileName(model);

        // user position
        model.setInitiallyCenteredOnUserPosition(getBoolean(json, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
        model.setInitialContentOffset(getPoint(json, FIELD_INITIAL_CONTENT_OFFSET, null));

        JSONMap jsonUserPosition = json.getMap(FIELD_USER_POSITION);
        // The style ids are stored as plain strings and are not resolved against the styles list
        // here.
        if (jsonUserPosition != null) {
            model.setUserPositionPointStyleId(jsonUserPosition.getString(FIELD_USER_POSITION_POINT_STYLE));
            model.setUserPositionPulseStyleId(jsonUserPosition.getString(FIELD_USER_POSITION_PULSE_STYLE));
        }

        return model;
    }

    @Override
    public JSONMap convert(Map model) {
        throw new RuntimeException("Unsupported method");
    }

    private List<MapStyle> convertStyles(JSONMap json) {
        JSONList jsonStyleList = json.getList(FIELD_STYLES);
        List<MapStyle> styles = mapStyleConverter.convert(jsonStyleList);
        return styles;
    }

    /**
     * Produces one top-level object per "layers" entry, in order. Entries with "pointsOfInterest"
     * become actionable layers whose points of interest are their children; any other entry is
     * converted as one object and wrapped in a new layer hidden from the selector. With no
     * "layers" list the result is empty.
     */
    private List<MapObject> convertObjects(JSONMap json, Map model) {
        // Must come before any conversion: it gives the object converter this model and captures
        // its projection implementation.
        mapObjectConverter.setup(model);

        List<MapObject> objects = new ArrayList<>();
        JSONList jsonLayers = json.getList(FIELD_LAYERS);
        if (jsonLayers != null) {
            for (int k = 0; k != jsonLayers.size(); k++) {
                JSONMap jsonLayer = jsonLayers.getMap(k);

                // layer with points of interest
                if (jsonLayer.get("pointsOfInterest") != null) {
                    MapObject layer = mapObjectConverter.convert(jsonLayer);
                    // Replaces the type the object converter took from the entry's "type" field
                    // and clears the multi flag.
                    layer.setType("layer", false);
                    layer.setActionable(true);
                    objects.add(layer);

                    // These children already have this layer as their parent, set by the object
                    // converter.
                    for (MapObject child : layer.getChildren()) {
                        child.setActionable(true);
                    }
                } else {
                    // single object wrapped in a layer hidden from the selector
                    MapObject layer = new MapObject();
                    layer.setType("layer", false);
                    layer.setVisibleInSelector(false);

                    MapObject rootChild = mapObjectConverter.convert(jsonLayer);
                    rootChild.setParent(layer);
                    rootChild.setActionable(true);

                    layer.addChild(rootChild);

                    objects.add(layer);
                }
            }
        }

        return objects;
    }

    // transform relative image file paths to absolute paths
    private void transformToAbsolutePathImageFileName(Map model) {
        MultiLangAndResValue imageFilename = model.getImageFilename();
        if (imageFilename != null) {
            for (String locale : (Set<String>) imageFilename.localeSet()) {
                MultiValue values = imageFilename.getValuesForLocale(locale);
                for (String resolution : (Set<String>) values.keySet()) {
                    String path = (String) values.get(resolution);
                    imageFilename.set(locale, resolution, mapBundleInstallationPath + path);
                }
            }
        }
    }
}
