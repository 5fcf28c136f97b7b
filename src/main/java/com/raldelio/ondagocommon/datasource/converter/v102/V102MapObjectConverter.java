/*
 * Turns one JSON object description, and its children, into a MapObject placed on a given map.
 * setup must be called first with the map being built. The converter keeps that map and its
 * projection implementation, and uses them to fill in a missing origin or location, to give a path
 * a default size and to resolve style ids. Fields are read one by one with defaults. Icon file
 * names are then rewritten to start with the bundle installation path, any SVG path is parsed into
 * Bezier commands, and tabs go through a shared tab converter. Conversion back to JSON is not
 * supported.
 */
package com.raldelio.ondagocommon.datasource.converter.v102;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The converter must be set up with the Map instance by calling {@link #setup} before starting conversion.
 */
public class V102MapObjectConverter extends BaseConverter<MapObject> {
    public static final String FIELD_ID = "uid";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SUMMARY = "summary";
    public static final String FIELD_VISIBLE_IN_SELECTOR = "visibleInSelector";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_HIDEABLE = "hideable";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_ICON_FILE_NAME = "iconFileName";
    public static final String FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName";
    public static final String FIELD_ORIGIN = "origin";
    public static final String FIELD_LATLONG = "latLong";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_SELECTED_STYLE = "selectedStyle";
    public static final String FIELD_SVG_PATH = "svgPath";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_URL = "url";
    public static final String FIELD_LINK_TO = "linkTo";
    public static final String FIELD_CHILDREN = "children";
    public static final String FIELD_VISIBLE_MIN_ZOOM_SCALE = "visibleMinZoomScale";

    // Setup
    private Map map;
    /**
     * Taken from the map at setup time, so setup must run after the map's projection has been set.
     */
    private MapProjectionImpl projectionImpl;

    private String mapBundleInstallationPath;
    private final NumberFactory numberFactory;
    private final V101TabConverter tabConverter;

    public V102MapObjectConverter(String mapBundleInstallationPath, NumberFactory numberFactory) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.numberFactory = numberFactory;
        this.tabConverter = new V101TabConverter(mapBundleInstallationPath);
    }

    public void setup(Map map) {
        this.map = map;
        this.projectionImpl = map.getProjectionImplementation();
    }

    @Override
    public MapObject convert(JSONMap json) {
        MapObject mapObject = new MapObject();

        mapObject.setId(getString(json, FIELD_ID, null));

        // The raw type decides isGeoJson: only MultiPoint, MultiLineString and MultiPolygon count.
        // A missing type gives false, while the stored type then defaults to point.
        String type = json.getString(FIELD_TYPE);
        boolean isGeoJson = "MultiPoint".equals(type) || "MultiLineString".equals(type) || "MultiPolygon".equals(type);
        mapObject.setType(getString(json, FIELD_TYPE, "point"), isGeoJson);

        // livetrack and svgPath are both stored as path and keep the GeoJSON flag computed from
        // the raw value; e.g. svgPath becomes path with isGeoJson false.
        if ("livetrack".equals(mapObject.getType())) {
            mapObject.setType("path", isGeoJson);
        }
        else if("svgPath".equals(mapObject.getType())){
            mapObject.setType("path", isGeoJson);
        }
        mapObject.setName(getStringMultiValue(json, FIELD_NAME, new MultiValue<String>("")));
        mapObject.setId(mapObject.getName().get("default"));
        mapObject.setSummary(getStringMultiValue(json, FIELD_SUMMARY, null));
        mapObject.setVisibleInSelector(getBoolean(json, FIELD_VISIBLE_IN_SELECTOR, true));
        mapObject.setHidden(getBoolean(json, FIELD_HIDDEN, false));
        mapObject.setHideable(getBoolean(json, FIELD_HIDEABLE, false));
        mapObject.setLabel(getStringMultiValue(json, FIELD_LABEL, null));
        // An absent icon name defaults to default_icon. An absent selected icon falls back to the
        // icon value read just above, and both are made absolute only afterwards.
        mapObject.setIconFilename(getStringMultiValue(json, FIELD_ICON_FILE_NAME, new MultiValue<String>("default_icon")));
        mapObject.setSelectedIconFilename(getStringMultiValue(json, FIELD_SELECTED_ICON_FILE_NAME, new MultiValue<String>(mapObject.getIconFilename())));

        // Each entry is prefixed in place with the installation path.
        transformToAbsolutePathFileName(mapObject.getIconFilename());
        transformToAbsolutePathFileName(mapObject.getSelectedIconFilename());

        mapObject.setOrigin(getPoint(json, FIELD_ORIGIN, null));
        mapObject.setLocation(getLocation(json, FIELD_LATLONG, null));
        // Whichever of origin and latLong is missing is computed from the other through the
        // projection. When both are given they are kept as they are, and when both are absent both
        // stay null.
        if (mapObject.getLocation() == null && mapObject.getOrigin() != null) {
            mapObject.setLocation(projectionImpl.pointToLocation(mapObject.getOrigin()));
        }
        else if (mapObject.getLocation() != null && mapObject.getOrigin() == null) {
            mapObject.setOrigin(projectionImpl.locationToPoint(mapObject.getLocation()));
        }

        mapObject.setSize(getSize(json, FIELD_SIZE, null));
        // A path without its own size takes the whole map size, if the map has one. This reads map
        // before the null check below, so setup must have been called.
        if (mapObject.getSize() == null) {
            if ("path".equals(mapObject.getType()) && map.getSize() != null) {
                mapObject.setSize(new Size(map.getSize().width, map.getSize().height));
            }
        }

        // Till this point, only a few attributes of the first level will be setup.
        // We can setup the 'style' only if the map is set.
        // The children objects will be setup below
        if (map != null) {
            // Each style id is wrapped in a MultiValue holding the style that map.getStyle returns
            // for it; ids absent from the JSON leave that style unset.
            String styleId = json.getString(FIELD_STYLE);
            if (styleId != null) {
                mapObject.setStyle(new MultiValue<>(map.getStyle(styleId)));
            }

            String selectedStyleId = json.getString(FIELD_SELECTED_STYLE);
            if (selectedStyleId != null) {
                mapObject.setSelectedStyle(new MultiValue<>(map.getStyle(selectedStyleId)));
            }
        }

        // Children are converted by the inherited list overload of convert, with the same bound
        // map, and each one gets this object as its parent.
        JSONList childrenList = json.getList(FIELD_CHILDREN);
        if (childrenList != null) {
            List<MapObject> childObjects = convert(childrenList);

            for (MapObject childObject : childObjects) {
                childObject.setParent(mapObject);
            }

            mapObject.setChildren(new IndexedList<>(childObjects));
        }

        // svgPath may be a list of strings or a single string. For a list, each piece is parsed on
        // its own and the commands are appended in order. The stored text is the pieces joined
        // with no separator, e.g. ["M0 0 L10 0", "L10 10"] gives "M0 0 L10 0L10 10".
        Object svgPathValue = json.get(FIELD_SVG_PATH);
        if (svgPathValue != null) {
            if (svgPathValue instanceof JSONList) {
                StringBuilder builder = new StringBuilder();
                JSONList list = (JSONList) svgPathValue;
                List<BezierPathCommand> commands = new ArrayList<>();

                for (int i = 0; i < list.size(); i++) {
                    String str = list.getString(i);
                    commands.addAll(BezierPathUtils.createPathFromString(str, numberFactory));
                    builder.append(str);
                }

                mapObject.setPathCommands(commands);
                mapObject.setSvgPath(builder.toString());
            } else {
                // Any value that is not a list is cast to String, so a value of another type
                // throws ClassCastException.
                String pathStr = (String) svgPathValue;
                mapObject.setPathCommands(BezierPathUtils.createPathFromString(pathStr, numberFactory));
                mapObject.setSvgPath(pathStr);
            }
        }

        JSONList tabJsonList = json.getList(FIELD_TABS);
        if (tabJsonList != null) {
            mapObject.setTabs(tabConverter.convert(tabJsonList));
        }

        mapObject.setUrl(getUrl(json, FIELD_URL, null));

        // Float.MIN_VALUE is the smallest positive float, not a negative number, so the default
        // minimum zoom is just above zero. The maximum is always Float.MAX_VALUE, since no JSON
        // field sets it.
        mapObject.setMinZoom(getNumber(json, FIELD_VISIBLE_MIN_ZOOM_SCALE, Float.MIN_VALUE).floatValue());
        mapObject.setMaxZoom(Float.MAX_VALUE);

        mapObject.setLinkTo(getString(json, FIELD_LINK_TO, null));

        return mapObject;
    }

    @Override
    public JSONMap convert(MapObject model) {
        // Not support this direction
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces each key's value in the given MultiValue with the installation path plus that
     * value, and ignores null. Values change in place, so a second call on the same MultiValue
     * would add the prefix again.
     */
    private void transformToAbsolutePathFileName(MultiValue<String> iconFilename) {
        if (iconFilename != null) {
            Set<String> keySet = iconFilename.keySet();
            for (String key : keySet) {
                String value = iconFilename.get(key);
                iconFilename.set(key, mapBundleInstallationPath + value);
            }
        }
    }
}
