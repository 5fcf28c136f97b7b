/*
 * Converts one map-object JSON entry into a MapObject, recursing through pointsOfInterest so each
 * nested entry becomes a child whose parent is set. setup must be called with the target Map
 * before convert, because convert reads that map's projection, size and styles; the projection
 * implementation is captured at setup, so the map's projection must already be set by then. Icon
 * names are made absolute, path strings are parsed into commands, and a description becomes the
 * first tab.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.List;

public class V101MapObjectConverter extends BaseConverter<MapObject> {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_URL = "url";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_SELECTED_STYLE = "selectedStyle";
    public static final String FIELD_SUMMARY = "summary";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_ICON_FILE_NAME = "iconFileName";
    public static final String FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_LATLONG = "latLong";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_POINTS_OF_INTEREST = "pointsOfInterest";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_HIDEABLE = "hideable";
    public static final String FIELD_VISIBLE_IN_SELECTOR = "visibleInSelector";

    /**
     * Set only by setup; convert dereferences it, so calling setup first is a precondition of
     * every conversion.
     */
    private Map map;
    private MapProjectionImpl projectionImpl;
    private String mapBundleInstallationPath;
    private final NumberFactory numberFactory;
    private final V101TabConverter tabConverter;

    public V101MapObjectConverter(String mapBundleInstallationPath, NumberFactory numberFactory) {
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
        MapObject model = new MapObject();

        String type = json.getString(FIELD_TYPE);

        // Only the three multi geometry types set the flag: "MultiPolygon" is stored as type
        // "MultiPolygon" with isMulti true, while a missing type becomes "point" with false.
        boolean isMulti = false;
        if ("MultiPoint".equals(type) || "MultiLineString".equals(type) || "MultiPolygon".equals(type)) {
            isMulti = true;
        }
        model.setType(getString(json, FIELD_TYPE, "point"), isMulti);
        // "livetrack" is stored as "path", keeping the multi flag, which is false for it.
        if ("livetrack".equals(model.getType())) { // livetrack is handled as path
            model.setType("path", isMulti);
        }
        model.setName(getStringMultiValue(json, FIELD_NAME, new MultiValue<>("")));
        // The id is the name's "default" entry, so two objects with the same default name get the
        // same id.
        model.setId(model.getName().get("default"));
        model.setSummary(getStringMultiValue(json, FIELD_SUMMARY, null));
        model.setVisibleInSelector(getBoolean(json, FIELD_VISIBLE_IN_SELECTOR, true));
        model.setHidden(getBoolean(json, FIELD_HIDDEN, false));
        model.setHideable(getBoolean(json, FIELD_HIDEABLE, false));

        model.setIconFilename(getStringMultiValue(json, FIELD_ICON_FILE_NAME, new MultiValue<>("default_icon")));
        // The selected icon falls back to a value built from the icon name before either is
        // prefixed; both are then prefixed, so the default "default_icon" ends up as the
        // installation path + "default_icon".
        model.setSelectedIconFilename(getStringMultiValue(json, FIELD_SELECTED_ICON_FILE_NAME, new MultiValue<String>(model.getIconFilename())));
        transformToAbsolutePathFileName(model.getIconFilename());
        transformToAbsolutePathFileName(model.getSelectedIconFilename());

        model.setLabel(getStringMultiValue(json, FIELD_LABEL, null));
        model.setLocation(getLocation(json, FIELD_LATLONG, null));

        // The origin is the object's lat/long projected to a map point, computed only when the map
        // has a projection and the entry has "latLong".
        if (map.getProjection() != null && model.getLocation() != null) {
            model.setOrigin(projectionImpl.locationToPoint(model.getLocation()));
        }

        // Path objects are sized to the whole map when the map has a size.
        if ("path".equals(model.getType()) && map.getSize() != null) {
            // A new Size is built from the map's width and height, not the map's own Size
            // instance.
            model.setSize(new Size(map.getSize().width, map.getSize().height));
        }

        // Style ids are looked up among the map's styles, which the map converter sets before
        // objects are converted; an absent style key leaves that style unset.
        if (map != null) {
            String styleId = json.getString(FIELD_STYLE);
            if (styleId != null) {
                model.setStyle(new MultiValue<>(map.getStyle(styleId)));
            }

            String selectedStyleId = json.getString(FIELD_SELECTED_STYLE);
            if (selectedStyleId != null) {
                model.setSelectedStyle(new MultiValue<>(map.getStyle(selectedStyleId)));
            }
        }

        JSONList jsonPointsOfInterest = json.getList(FIELD_POINTS_OF_INTEREST);
        if (jsonPointsOfInterest != null) {
            // The inherited list conversion runs this convert for each entry, so points of
            // interest can nest to any depth, each level setting its own children's parent.
            List<MapObject> children = convert(jsonPointsOfInterest);
            for (MapObject child : children) {
                child.setParent(model);
            }
            model.setChildren(new IndexedList<>(children));
        }

        String path = json.getString(FIELD_PATH);
        if (path != null) {
            model.setPathCommands(BezierPathUtils.createPathFromString(path, numberFactory));
        }
        // Set even when there is no path, so it holds the raw string or null.
        model.setSvgPath(path);
        model.setUrl(getUrl(json, FIELD_URL, null));

        // tabs
        JSONList jsonTabs = json.getList(FIELD_TABS);
        if (jsonTabs != null) {
            model.setTabs(tabConverter.convert(jsonTabs));
        }

        // description becomes the first plain text tab
        MultiValue<String> description = getStringMultiValue(json, FIELD_DESCRIPTION, null);
        // The description tab goes to index 0, ahead of any tabs converted from "tabs".
        if (description != null) {
            PlainTextTab tab = new PlainTextTab();
            tab.setIconFileName(new ExternalResource(-1, null));
            tab.setSelectedIconFileName(new ExternalResource(-1, null));
            tab.setText(description);
            model.getTabs().add(0, tab);
        }
        return model;
    }

    @Override
    public JSONMap convert(MapObject model) {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * Rewrites each value in place with the installation path in front, so "pin.png" becomes the
     * path + "pin.png"; a null value is skipped.
     */
    private void transformToAbsolutePathFileName(MultiValue<String> image) {
        if (image != null) {
            for (String key : image.keySet()) {
                String path = image.get(key);
                image.set(key, mapBundleInstallationPath + path);
            }
        }
    }
}
