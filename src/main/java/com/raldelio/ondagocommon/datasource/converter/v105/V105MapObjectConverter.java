/*
 * Builds MapObject models from bundle JSON objects; only this direction is supported, and the
 * reverse conversion throws. setup must run before convert, because convert reads the map, its
 * projection and the bundle id and name stored there. The same instance converts nested children
 * recursively, so they share that state. Along the way it prefixes icon paths with the
 * installation path, fills in whichever of origin and location is missing through the map
 * projection, and parses SVG path data. It also turns a description into a leading text tab and
 * passes notifications to the notification manager instead of keeping them on the object.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class V105MapObjectConverter extends BaseConverter<MapObject> {

    public static final String FIELD_ID = "uid";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName";
    public static final String FIELD_ICON_FILE_NAME = "iconFileName";
    public static final String FIELD_INTERACTIVE = "interactive";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_HIDEABLE = "hideable";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_VISIBLE_IN_SELECTOR = "visibleInSelector";
    public static final String FIELD_SUMMARY = "summary";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LINK_TO = "linkTo";
    public static final String FIELD_URL = "url";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_VISIBLE_MIN_ZOOM_SCALE = "visibleMinZoomScale";
    public static final String FIELD_SVG_PATH = "svgPath";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_ORIGIN = "origin";
    public static final String FIELD_LATLONG = "latLong";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_SELECTED_STYLE = "selectedStyle";
    public static final String FIELD_CHILDREN = "children";

    /**
     * Helpers built once in the constructor and reused for every object and child; the tab
     * converter resolves against the installation path, the notification converter against the
     * application configuration.
     */
    private final V101TabConverter tabConverter;
    private final NumberFactory numberFactory;
    private final NewNotificationManager notificationManager;
    private final V105NotificationConverter notificationConverter;

    /**
     * Map context set by setup. convert reads it for style lookups, projection, default path size
     * and notification defaults, so it must be set before the first convert call.
     */
    private String mapBundleInstallationPath;
    private String mapBundleId;
    private MultiValue<String> mapBundleName;
    private Map map;
    private MapProjectionImpl projectionImpl;

    // Profiling info
    public long convertChildrenDuration = 0;
    public long convertSVGDuration = 0;

    public V105MapObjectConverter(String mapBundleInstallationPath, NumberFactory numberFactory, NewNotificationManager notificationManager, ApplicationConfiguration configuration) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.numberFactory = numberFactory;
        this.notificationManager = notificationManager;

        tabConverter = new V101TabConverter(mapBundleInstallationPath);
        notificationConverter = new V105NotificationConverter(configuration);
    }

    public void setup(String mapBundleId, MultiValue<String> mapBundleName, Map map) {
        this.mapBundleId = mapBundleId;
        this.mapBundleName = mapBundleName;
        this.map = map;
        // The projection is cached so each convert call can translate between origin points and
        // locations.
        projectionImpl = map.getProjectionImplementation();
    }

    @Override
    public MapObject convert(JSONMap jsonMap) {
        MapObject mapObject = new MapObject();

        // multiType is decided from the raw type before any defaulting, so an absent type becomes
        // "point" with multiType false.
        String type = jsonMap.getString(FIELD_TYPE);
        boolean multiType = "MultiPoint".equals(type) || "MultiLineString".equals(type) || "MultiPolygon".equals(type);
        mapObject.setType(getString(jsonMap, FIELD_TYPE, "point"), multiType);

        // Both "livetrack" and "svgPath" types are stored as "path", keeping the multiType flag
        // computed from the raw type.
        if ("livetrack".equals(mapObject.getType()))
            mapObject.setType("path", multiType);
        else if (FIELD_SVG_PATH.equals(mapObject.getType()))
            mapObject.setType("path", multiType);

        // The name defaults to an empty-string MultiValue, so the id fallback on the next line,
        // which reads the name's "default" entry, has a MultiValue to read when "uid" is absent.
        mapObject.setName(getStringMultiValue(jsonMap, FIELD_NAME, new MultiValue<String>("")));
        mapObject.setId(getString(jsonMap, FIELD_ID, mapObject.getName().get("default")));
        mapObject.setSummary(getStringMultiValue(jsonMap, FIELD_SUMMARY, null));
        mapObject.setVisibleInSelector(getBoolean(jsonMap, FIELD_VISIBLE_IN_SELECTOR, true));
        mapObject.setHidden(getBoolean(jsonMap, FIELD_HIDDEN, false));
        mapObject.setHideable(getBoolean(jsonMap, FIELD_HIDEABLE, false));
        mapObject.setLabel(getStringMultiValue(jsonMap, FIELD_LABEL, null));
        mapObject.setInteractive(getBoolean(jsonMap, FIELD_INTERACTIVE, true));
        // The selected icon defaults to a MultiValue built from the regular icon value. Both are
        // read before the installation path is prefixed on the following lines.
        mapObject.setIconFilename(getStringMultiValue(jsonMap, FIELD_ICON_FILE_NAME, new MultiValue<String>("default_icon")));
        mapObject.setSelectedIconFilename(getStringMultiValue(jsonMap, FIELD_SELECTED_ICON_FILE_NAME, new MultiValue<String>(mapObject.getIconFilename())));
        // Prefixing changes each language entry in place, so "pin.png" under installation path
        // "/bundles/x/" becomes "/bundles/x/pin.png".
        transformToAbsolutePathFileName(mapObject.getIconFilename());
        transformToAbsolutePathFileName(mapObject.getSelectedIconFilename());
        mapObject.setOrigin(getPoint(jsonMap, FIELD_ORIGIN, null));
        // "latLong" takes precedence over "location"; the second key is read only when the first
        // yields nothing.
        mapObject.setLocation(getLocation(jsonMap, FIELD_LATLONG, null));
        if (mapObject.getLocation() == null)
            mapObject.setLocation(getLocation(jsonMap, FIELD_LOCATION, null));
        // Only one of origin and location needs to be present, and the missing one is computed
        // through the projection. If both are present neither changes; if both are absent both
        // stay null.
        if (mapObject.getLocation() == null && mapObject.getOrigin() != null)
            mapObject.setLocation(projectionImpl.pointToLocation(mapObject.getOrigin()));
        else if (mapObject.getLocation() != null && mapObject.getOrigin() == null)
            mapObject.setOrigin(projectionImpl.locationToPoint(mapObject.getLocation()));
        // Path objects without their own size get a new Size copied from the map's width and
        // height; other types keep a null size.
        mapObject.setSize(getSize(jsonMap, FIELD_SIZE, null));
        if (mapObject.getSize() == null && "path".equals(mapObject.getType()) && map.getSize() != null)
            mapObject.setSize(new Size(map.getSize().width, map.getSize().height));


        // Style names are looked up on the map and wrapped as single-value MultiValues; a missing
        // style key leaves that style unset.
        if (map != null) {
            String styleName = jsonMap.getString(FIELD_STYLE);
            if (styleName != null)
                mapObject.setStyle(new MultiValue<MapStyle>(map.getStyle(styleName)));
            String selectedStyleName = jsonMap.getString(FIELD_SELECTED_STYLE);
            if (selectedStyleName != null)
                mapObject.setSelectedStyle(new MultiValue<MapStyle>(map.getStyle(selectedStyleName)));
        }

        // Children are converted recursively by this same instance, so they share the map context,
        // and each is then linked back to this object as parent. An absent list still gets an
        // empty IndexedList, so children is never left null here.
        JSONList children = jsonMap.getList(FIELD_CHILDREN);
        if (children != null) {
            List<MapObject> ll = convert(children);
            for (MapObject m : ll) {
                m.setParent(mapObject);
            }
            mapObject.setChildren(new IndexedList<MapObject>(ll));
        } else {
            mapObject.setChildren(new IndexedList<MapObject>());
        }

        // svgPath may be one string or a list of strings. For a list, the commands of each string
        // are appended in order and the strings are joined with no separator, so ["M0 0", "L10
        // 10"] stores "M0 0L10 10" together with the commands of both.
        Object svgPath = jsonMap.get(FIELD_SVG_PATH);
        if (svgPath != null) {

            if (svgPath instanceof JSONList) {
                StringBuilder svgpathSb = new StringBuilder();
                JSONList svgPathList = (JSONList)svgPath;
                ArrayList<BezierPathCommand> pathPoints = new ArrayList<BezierPathCommand>();
                for (int i = 0; i < svgPathList.size(); ++i) {
                    String s = svgPathList.getString(i);
                    pathPoints.addAll(BezierPathUtils.createPathFromString(s, numberFactory));
                    svgpathSb.append(s);
                }
                mapObject.setPathCommands(pathPoints);
                mapObject.setSvgPath(svgpathSb.toString());
            } else {
                // Any value that is not a list is cast to String, so a number or map here throws
                // ClassCastException.
                String v = (String)svgPath;
                mapObject.setPathCommands(BezierPathUtils.createPathFromString(v, numberFactory));
                mapObject.setSvgPath(v);
            }

        }
        JSONList tabs = jsonMap.getList(FIELD_TABS);

        if (tabs != null)
            mapObject.setTabs(tabConverter.convert(tabs));
        // A non-empty description becomes a plain text tab inserted at index 0, ahead of the tabs
        // converted from "tabs". Both of its icons get a resource built from -1 and null.
        MultiValue<String> description = getStringMultiValue(jsonMap, FIELD_DESCRIPTION, null);
        if (description != null && !description.isEmpty()) {
            PlainTextTab plainTextTab = new PlainTextTab();
            plainTextTab.setIconFileName(new ExternalResource(-1, null));
            plainTextTab.setSelectedIconFileName(new ExternalResource(-1, null));
            plainTextTab.setText(description);
            mapObject.getTabs().add(0, plainTextTab);
        }

        mapObject.setUrl(getUrl(jsonMap, FIELD_URL, null));
        mapObject.setLinkTo(getString(jsonMap, FIELD_LINK_TO, null));
        // Float.MIN_VALUE, the smallest positive float, marks a missing value.
        // "visibleMinZoomScale" is tried first, then "minZoom", then the default style's min zoom
        // if that is nonzero; if all three fail, the sentinel stays as the min zoom.
        mapObject.setMinZoom(getNumber(jsonMap, FIELD_VISIBLE_MIN_ZOOM_SCALE, Float.MIN_VALUE).floatValue());
        if (mapObject.getMinZoom() == Float.MIN_VALUE) {
            mapObject.setMinZoom(getNumber(jsonMap, FIELD_MIN_ZOOM, Float.MIN_VALUE).floatValue());
            if (mapObject.getMinZoom() == Float.MIN_VALUE && mapObject.getStyle() != null
                    && mapObject.getStyle().getDefaultValue().getMinZoom() != 0)
                mapObject.setMinZoom(mapObject.getStyle().getDefaultValue().getMinZoom());
        }
        // Max zoom is not read from JSON; every object gets Float.MAX_VALUE.
        mapObject.setMaxZoom(Float.MAX_VALUE);
        mapObject.setLinkTo(getString(jsonMap, FIELD_LINK_TO, null));

        // Notifications are not attached to the object. The notification converter takes this
        // object's id and location as defaults, with no tab id, and the converted list is handed
        // to the notification manager to save.
        JSONList notifications = jsonMap.getList(FIELD_NOTIFICATIONS);
        if (notifications != null) {
            notificationConverter.setup(mapBundleId, map.getId(), mapObject.getId(), mapObject.getLocation(), null, mapBundleName);
            notificationManager.saveNotifications(notificationConverter.convert(notifications));
        }

        return mapObject;
    }

    /**
     * Writing a MapObject back to JSON is not supported and always throws
     * UnsupportedOperationException.
     */
    @Override
    public JSONMap convert(MapObject object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces every language's value with the installation path prepended by plain string
     * concatenation, so any separator must already end that path. A null MultiValue is ignored.
     */
    private void transformToAbsolutePathFileName(MultiValue<String> iconFileName) {
        if (iconFileName != null)
            for (String language : iconFileName.keySet()) {
                String s = iconFileName.get(language);
                iconFileName.set(language, mapBundleInstallationPath + s);
            }
    }
}
