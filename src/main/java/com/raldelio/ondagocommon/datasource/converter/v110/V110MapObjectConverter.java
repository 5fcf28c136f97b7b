/*
 * Turns map objects between JSON and MapObject models in three ways: convert(JSONMap) builds a new
 * object, convert(MapObject) writes one back as JSON, and merge applies a partial JSON update to
 * an object that already exists. The constructor fixes the bundle installation path and builds the
 * helper converters. setup must then supply the bundle id, the bundle name and the map, which the
 * readers use for style lookup, notification ids, default path sizes and trail lists. Reading
 * resolves style ids against the map, recurses into children, saves notifications as a side effect
 * and queues trail parsing on the async manager. Writing emits most flags only when they differ
 * from the reader's defaults, so an absent key reads back as that default.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2ExternalResourceConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapLegendItemConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapObjectSectionConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2PredicateConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2StylePredicateConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2TrailInformationConverter;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105NotificationConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105SharePhotoConverter;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObject.POIType;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Converts {@link MapObject} from / to json format.
 */

public class V110MapObjectConverter extends BaseConverter<MapObject> {

    /**
     * JSON key names shared by the reader, the writer and merge; renaming a value changes the
     * stored format for all three paths at once.
     */
    public static final String FIELD_ID = "id";
    /**
     * The reader takes the object id from this key when it is present and falls back to FIELD_ID
     * only when it is absent; the writer puts the same id under both keys.
     */
    public static final String FIELD_UID = "uid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SUMMARY = "summary";
    public static final String FIELD_VISIBLE_IN_SELECTOR = "visibleInSelector";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_HIDEABLE = "hideable";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_ICON_FILE_NAME = "iconFileName";
    public static final String FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName";
    public static final String FIELD_ICON_URL = "iconUrl";
    public static final String FIELD_ORIGIN = "origin";
    public static final String FIELD_LATLONG = "latLong";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_EDITABLE = "editable";
    public static final String FIELD_SELECTED_STYLE = "selectedStyle";
    public static final String FIELD_CHILDREN = "children";
    public static final String FIELD_SVG_PATH = "svgPath";
    public static final String FIELD_ENCODED_GEOMETRY = "encodedGeometry";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_DESCRIPTION = "description";
    /**
     * Read only when FIELD_DESCRIPTION is absent, as the source of the plain description.
     */
    public static final String FIELD_DESCRIPTION_LEGACY = "_description";
    /**
     * The html description is read only from this legacy key and is never written back by the
     * writer.
     */
    public static final String FIELD_HTML_DESCRIPTION_LEGACY = "_htmlDescription";
    public static final String FIELD_URL = "url";
    /**
     * Read before FIELD_MIN_ZOOM; the writer emits only FIELD_MIN_ZOOM, so a written object
     * carries its minimum zoom under that key instead.
     */
    public static final String FIELD_VISIBLE_MIN_ZOOM_SCALE = "visibleMinZoomScale";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_LINK_TO = "linkTo";
    public static final String FIELD_ACCESS_CODES = "accessCodes";
    public static final String FIELD_SHARE_PHOTO_OVERLAY = "sharePhotoOverlay";
    /**
     * The writer stores the same info list under this key and FIELD_CUSTOM_INFORMATION, and the
     * reader uses the second one only when this one is missing.
     */
    public static final String FIELD_INFOS = "infos";
    public static final String FIELD_CUSTOM_INFORMATION = "customInformation";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    /**
     * convert reads this key, and FIELD_MAP_IDS, as a JSON object whose keys are the ids, and the
     * writer emits each id mapped to true; merge reads the same key as a plain list of strings.
     */
    public static final String FIELD_BUNDLE_IDS = "bundleIds";
    public static final String FIELD_MAP_IDS = "mapIds";
    public static final String FIELD_OBSERVATION = "observation";
    public static final String FIELD_CREATION_DATE = "creationDate";
    public static final String FIELD_CREATED_BY = "createdBy";
    public static final String FIELD_CREATED_BY_USER_ID = "createdByUserId";
    public static final String FIELD_DRAGGABLE = "draggable";
    public static final String FIELD_INTERACTIVE = "interactive";
    public static final String FIELD_SUGGESTIBLE = "suggestible";
    public static final String FIELD_SUBSCRIBABLE = "subscribable";
    public static final String FIELD_EVOUALA_RESOURCE_ID = "evoualaResourceId";
    public static final String FIELD_EVOUALA_FEATURE_ID = "evoualaFeatureId";
    public static final String FIELD_EVOUALA_INFO = "evoualaInfo";
    public static final String FIELD_TO_DELETE = "toDelete";
    public static final String FIELD_READY_TO_REPORT = "readyToReport";
    public static final String FIELD_POI_TYPE = "poiType";
    public static final String FIELD_DATASOURCE_ID = "datasourceId";
    /**
     * The override_ keys are consulted only when override_datasourceId is present, in which case
     * children are not read at all.
     */
    public static final String FIELD_OVERRIDE_DATASOURCE_ID = "override_datasourceId";
    public static final String FIELD_OVERRIDE_STYLE_PREDICATES = "override_stylePredicates";
    public static final String FIELD_OVERRIDE_SELECTED_STYLE_PREDICATES = "override_selectedStylePredicates";
    public static final String FIELD_OVERRIDE_STATUS_STYLE_PREDICATES = "override_statusStylePredicates";
    public static final String FIELD_OVERRIDE_DATASOURCE_FILTER_PREDICATE = "override_datasourceFilterPredicate";
    public static final String FIELD_OVERRIDE_ALWAYS_VISIBLE_PREDICATE = "override_alwaysVisiblePredicate";
    public static final String FIELD_DATASOURCE_FILTER_PREDICATE = "datasourceFilterPredicate";
    public static final String FIELD_STYLE_PREDICATES = "stylePredicates";
    public static final String FIELD_SELECTED_STYLE_PREDICATES = "selectedStylePredicates";
    public static final String FIELD_STATUS_STYLE_PREDICATES = "statusStylePredicates";
    public static final String FIELD_SYMBOL_STYLE_PREDICATES = "symbolStylePredicates";
    public static final String FIELD_VISITED_STYLE = "visitedStyle";
    public static final String FIELD_LABEL_STYLE = "labelStyle";
    public static final String FIELD_LEGEND_ITEMS = "legendItems";
    public static final String FIELD_ACCENT_COLOR = "accentColor";
    public static final String FIELD_OPACITY = "opacity";
    public static final String FIELD_VISIBLE_IN_LAYERS_PANEL = "visibleInLayersPanel";
    public static final String FIELD_QUALIFIER_LABEL = "qualifierLabel";
    public static final String FIELD_PREMIUM = "premium";
    public static final String FIELD_FORCE_ALWAYS_VISIBLE = "forceAlwaysVisible";
    public static final String FIELD_PICTOGRAMS = "pictograms";
    public static final String FIELD_VISIBLITY_LEVEL_BY_MAP_IDS = "visibilityLevelByMapIds";
    public static final String FIELD_PLACE_INFORMATION = "placeInformation";
    public static final String FIELD_ASSOCIATED_TILESET_ID = "associatedTilesetId";
    public static final String FIELD_SHOW_DISTANE_MARKERS = "showDistanceMarkers";
    public static final String FIELD_DISTANCE_MARKER_FILL_COLOR = "distanceMarkerFillColor";
    public static final String FIELD_DISTANCE_MARKER_STROKE_COLOR = "distanceMarkerStrokeColor";
    public static final String FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR = "distanceMarkerLabelTextColor";
    public static final String FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD = "distanceMarkerDistanceThreshold";
    public static final String FIELD_DISTANCE_MARKER_PADDING = "distanceMarkerPadding";
    public static final String FIELD_DISTANCE_MARKER_ALLOW_OVERLAP = "distanceMarkerAllowOverlap";
    public static final String FIELD_SHOW_LABEL_MARKERS = "showLabelMarkers";
    public static final String FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME = "labelMarkerBackgroundFileName";
    /**
     * The stored key is labelMarkerOriginOffset, not the longer form the constant name suggests.
     */
    public static final String FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET = "labelMarkerOriginOffset";
    public static final String FIELD_LABEL_MARKER_LABEL_TEXT_COLOR = "labelMarkerLabelTextColor";
    public static final String FIELD_LABEL_MARKER_LABEL_TEXT_SIZE = "labelMarkerLabelTextSize";
    public static final String FIELD_LABEL_MARKER_DENSITY_IN_METERS = "labelMarkerDensityInMeters";
    public static final String FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL = "labelMarkerUseShapeNameAsLabel";
    public static final String FIELD_LABEL_MARKER_PADDING = "labelMarkerPadding";
    public static final String FIELD_LABEL_MARKER_ALLOW_OVERLAP = "labelMarkerAllowOverlap";
    public static final String FIELD_LABEL_MARKER_SIZE = "labelMarkerSize";
    public static final String FIELD_ALWAYS_VISIBLE_PREDICATE = "alwaysVisiblePredicate";
    public static final String FIELD_SECTIONS = "sections";
    public static final String FIELD_PROPERTIES = "properties";
    public static final String FIELD_REVIEWABLE = "reviewable";
    public static final String FIELD_REVIEW_FORM_QUALIFIER = "reviewFormQualifier";
    public static final String FIELD_CHILDREN_REVIEWABLE = "childrenReviewable";
    public static final String FIELD_CHILDREN_SUMMARY = "childrenSummary";
    public static final String FIELD_REPRESENTING_PERIMETER = "representingPerimeter";
    public static final String FIELD_CHILDREN_HIDEABLE = "childrenHideable";
    public static final String FIELD_TRAIL_INFORMATION = "trailInformation";
    public static final String FIELD_REPORTED = "reported";
    public static final String FIELD_SOURCE_LAYER = "sourceLayer";
    public static final String FIELD_MAP_LAYER_TYPE = "mapLayerType";


    /**
     * Read first; FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE_FALLBACK is consulted only when this key is
     * absent, and false is used when neither is present.
     */
    public static final String FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE = "canApplyStatusDefaultStyle";
    public static final String FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE_FALLBACK = "canApplyStatus";



    /**
     * Receives the notifications parsed by convert and merge; merge also loads the map's current
     * notifications from it.
     */
    private final NewNotificationManager notificationManager;
    /**
     * Supplies default point styles when a style id is unknown, when the map is missing, or for
     * emergency and terrain report POIs.
     */
    private final MapObjectService mapObjectService;
    /**
     * Runs trail information parsing after convert has returned, at low priority.
     */
    private final AsyncManager asyncManager;
    private final V101TabConverter tabConverter;
    private final V105NotificationConverter notificationConverter;
    private final V110InfoConverter infoConverter;
    private final V105SharePhotoConverter sharePhotoConverter;
    private final V110MapStyleConverter styleConverter;
    private final V110PlaceInformationConverter placeInformationConverter;
    private final V2MapLegendItemConverter mapLegendItemConverter;
    private final V2ExternalResourceConverter externalResourceConverter;
    private final V2MapObjectSectionConverter mapObjectSectionConverter;
    private final V2StylePredicateConverter stylePredicateConverter;
    private final V2PredicateConverter predicateConverter;
    
    
    private final NumberFactory numberFactory;
    /**
     * Prefix prepended to icon and label marker file names when reading and stripped from icon
     * names when writing; also handed to the tab, share photo, style and external resource
     * converters.
     */
    private String mapBundleInstallationPath;
    /**
     * Set by setup; together with mapBundleName it configures the notification converter and forms
     * the prefix of notification ids in merge.
     */
    private String mapBundleId;
    private MultiValue<String> mapBundleName;
    /**
     * Map given to setup. When null, convert skips every style lookup; merge and the notification
     * branches call it directly, so setup with a non-null map must come before them.
     */
    private com.raldelio.ondagocommon.model.Map map;
    /**
     * Taken from the map in setup; used only to turn an object's origin point into a Location for
     * its notifications when no latLong is given.
     */
    private MapProjectionImpl projectionImpl;
    /**
     * Rebuilt on every setup call from the map's trail difficulty, direction and type lists; read
     * later by the asynchronous trail task, so it is the one present when that task runs.
     */
    private V2TrailInformationConverter trailInformationConverter;

    public V110MapObjectConverter(String mapBundleInstallationPath,
                                  NumberFactory numberFactory,
                                  NewNotificationManager notificationManager,
                                  ApplicationConfiguration applicationConfiguration,
                                  MapObjectService mapObjectService,
                                  GenericBitmapFactory genericBitmapFactory,
                                  AsyncManager asyncManager) {
        // The installation path is stored here and also passed to each sub-converter that resolves
        // files, so all of them prefix names with the same folder.
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.numberFactory = numberFactory;
        this.notificationManager = notificationManager;
        this.mapObjectService = mapObjectService;
        this.asyncManager = asyncManager;
        tabConverter = new V101TabConverter(mapBundleInstallationPath);
        notificationConverter = new V105NotificationConverter(applicationConfiguration);
        infoConverter = new V110InfoConverter();
        sharePhotoConverter = new V105SharePhotoConverter(mapBundleInstallationPath);
        styleConverter = new V110MapStyleConverter(mapBundleInstallationPath, genericBitmapFactory);
        placeInformationConverter = new V110PlaceInformationConverter();
        mapLegendItemConverter = new V2MapLegendItemConverter();
        externalResourceConverter = new V2ExternalResourceConverter(mapBundleInstallationPath);
        mapObjectSectionConverter = new V2MapObjectSectionConverter();
        stylePredicateConverter = new V2StylePredicateConverter();
        predicateConverter = new V2PredicateConverter();
    }

    /**
     * Must run before convert or merge: it fills the bundle id, name, map, projection and trail
     * converter that those methods read.
     */
    public void setup(String mapBundleId,
                      MultiValue<String> mapBundleName,
                      com.raldelio.ondagocommon.model.Map map) {
        this.mapBundleId = mapBundleId;
        this.mapBundleName = mapBundleName;
        this.map = map;
        // With no map there is no projection, so an object with only an origin gets a null
        // location for its notifications.
        this.projectionImpl = map != null ? map.getProjectionImplementation() : null;

        if (map != null) {
            // The trail converter receives the map's lookup lists so trail information ids can be
            // matched against them.
            trailInformationConverter = new V2TrailInformationConverter(map.getTrailDifficulties(), map.getTrailDirections(), map.getTrailTypes());
        } else {
            // Without a map the trail converter still exists, so the async trail task always has a
            // converter to call.
            trailInformationConverter = new V2TrailInformationConverter(null, null, null);
        }
    }


    //------------------------------------------------------------------------------------------------------------------
	// BaseConverter Implementation
	//------------------------------------------------------------------------------------------------------------------

    @Override
    public MapObject convert(final JSONMap jsonMapObject) {

        // Builds a fresh MapObject from one JSON object, reading fields in an order that later
        // steps depend on: type before styles and size, POI type before style fallbacks, flags
        // before children, tabs before description, and style before zoom limits.
        MapObject mapObject = new MapObject();

        // The raw type is inspected for the three multi-geometry names; for example "MultiPolygon"
        // gives multi = true and "Polygon" gives false.
        String type = jsonMapObject.getString(FIELD_TYPE);
        boolean multi = "MultiPoint".equals(type)
                || "MultiLineString".equals(type)
                || "MultiPolygon".equals(type);

        // An absent type becomes "point"; the multi flag is passed along with whatever type string
        // was read.
        mapObject.setType(getString(jsonMapObject, FIELD_TYPE, "point"), multi);

        // Aliases are folded after setType so the check sees the stored type: livetrack and
        // svgPath become path, poi becomes point, each keeping the multi flag.
        if ("livetrack".equals(mapObject.getType())) {
            mapObject.setType("path", multi);
        } else if ("svgPath".equals(mapObject.getType())) {
            mapObject.setType("path", multi);
        } else if ("poi".equals(mapObject.getType())) {
            mapObject.setType("point", multi);
        }

        // Layers are marked actionable here, before children are read, so their children inherit
        // the flag in the loop further down.
        if ("layer".equals(mapObject.getType())) {
            mapObject.setActionable(true);
        }

        //noinspection unchecked
        mapObject.setName(getStringMultiValue(jsonMapObject, FIELD_NAME, new MultiValue<String>("")));

        // The name's "default" entry is the last fallback for the id; for example {"name":
        // {"default": "Lake"}} with no uid or id yields id "Lake".
        if (jsonMapObject.get(FIELD_UID) != null) {
            mapObject.setId(getString(jsonMapObject, FIELD_UID, mapObject.getName().get("default")));
        } else {
            mapObject.setId(getString(jsonMapObject, FIELD_ID, mapObject.getName().get("default")));

        }

        // The fallbacks here mirror the writer, which emits visibleInSelector and interactive only
        // when false and hidden and hideable only when true.
        mapObject.setSummary(getStringMultiValue(jsonMapObject, FIELD_SUMMARY, null));
        mapObject.setVisibleInSelector(getBoolean(jsonMapObject, FIELD_VISIBLE_IN_SELECTOR, true));
        mapObject.setHidden(getBoolean(jsonMapObject, FIELD_HIDDEN, false));
        mapObject.setHideable(getBoolean(jsonMapObject, FIELD_HIDEABLE, false));
        mapObject.setLabel(getStringMultiValue(jsonMapObject, FIELD_LABEL, null));
        mapObject.setInteractive(getBoolean(jsonMapObject, FIELD_INTERACTIVE, true));
        // The inner getBoolean supplies the default for the outer one: {"canApplyStatus": true}
        // alone gives true, while {"canApplyStatusDefaultStyle": false, "canApplyStatus": true}
        // gives false.
        mapObject.setCanApplyStatusDefaultStyle(getBoolean(jsonMapObject, FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE, getBoolean(jsonMapObject, FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE_FALLBACK, false)));

        //noinspection unchecked
        mapObject.setIconFilename(getStringMultiValue(jsonMapObject, FIELD_ICON_FILE_NAME,
                    new MultiValue<String>("default_icon")));
        //noinspection unchecked
        mapObject.setSelectedIconFilename(getStringMultiValue(jsonMapObject, FIELD_SELECTED_ICON_FILE_NAME,
                new MultiValue<String>(mapObject.getIconFilename())));

        // Both icon name sets are rewritten in place by prefixing the installation path to every
        // language entry, so the stored names are absolute; the writer strips the prefix again.
        this.transformToAbsolutePathFileName(mapObject.getIconFilename());
        this.transformToAbsolutePathFileName(mapObject.getSelectedIconFilename());

        //noinspection unchecked
        mapObject.setIconUrl(getStringMultiValue(jsonMapObject, FIELD_ICON_URL, null));

        // Origin and latLong are both kept; notifications prefer the location and project the
        // origin only when the location is missing.
        mapObject.setOrigin(getPoint(jsonMapObject, FIELD_ORIGIN, null));
        mapObject.setLocation(getLocation(jsonMapObject, FIELD_LATLONG, null));
        mapObject.setSize(getSize(jsonMapObject, FIELD_SIZE, null));

        // A path with no size of its own takes a new Size copied from the map's width and height,
        // so it does not share the map's Size instance.
        if(mapObject.getSize() == null && "path".equals(mapObject.getType()) && this.map != null && this.map.getSize() != null){
            mapObject.setSize(new Size(this.map.getSize().width, this.map.getSize().height));
        }

        JSONMap styleMap;

        // Read before the styles because the style fallbacks choose a default style by POI type;
        // an absent value becomes NORMAL through its lowercased name.
        mapObject.setPOIType(POIType.fromString(getString(jsonMapObject, FIELD_POI_TYPE, POIType.NORMAL.toString().toLowerCase())));

        // Style ids can only be resolved against a map; without one, only point objects get a
        // style, further down.
        if (this.map != null) {
            Object styleValue = jsonMapObject.get(FIELD_STYLE);

            if (styleValue != null) {

                // A JSON object holds one entry per language, each either a style id or an inline
                // style object.
                if (styleValue instanceof JSONMap) {
                    //noinspection unchecked
                    MultiValue<MapStyle> styleMV = new MultiValue<>();

                    styleMap = (JSONMap) styleValue;
                    for (String lang : styleMap.keySet()) {
                        Object value = styleMap.get(lang);
                        MapStyle style;
                        // A string entry is a style id looked up in the map.
                        if (value instanceof String) {

                            String styleId = styleMap.getString(lang);
                            style = this.map.getStyle(styleId);
                            // An unknown id falls back to the service's default point style for
                            // the POI type; only when the POI type is null does the literal
                            // "default_point_style" id select the NORMAL default, and any other
                            // unknown id leaves null.
                            if (style == null) {
                                POIType poiType = mapObject.getPOIType();
                                if (poiType != null) {
                                    style = this.mapObjectService.newDefaultPointMapObjectStyle(poiType);
                                } else if ("default_point_style".equals(styleId)){
                                    style = this.mapObjectService.newDefaultPointMapObjectStyle(POIType.NORMAL);
                                }
                            }

                        } else if (value instanceof JSONMap) {
                            // Emergency and terrain report POIs ignore the inline style and take
                            // the service default for their type; others have the inline object
                            // parsed by the style converter.
                            POIType poiType = mapObject.getPOIType();
                            if (poiType == POIType.EMERGENCY || poiType == POIType.TERRAIN_REPORT) {
                                style = this.mapObjectService.newDefaultPointMapObjectStyle(poiType);
                            } else {
                                style = this.styleConverter.convert((JSONMap) value);
                            }
                        } else {
                            // Entries that are neither string nor object store null for that
                            // language rather than being skipped.
                            style = null;
                        }
                        styleMV.set(lang, style);
                    }
                    mapObject.setStyle(styleMV);

                } else if (styleValue instanceof String) {
                    //noinspection unchecked
                    String styleId = (String) styleValue;

                    // A plain string applies one style to all languages, with the same unknown-id
                    // fallbacks as the per-language case.
                    MapStyle style = this.map.getStyle(styleId);
                    if (style == null) {
                        POIType poiType = mapObject.getPOIType();
                        if (poiType != null) {
                            style = this.mapObjectService.newDefaultPointMapObjectStyle(poiType);
                        } else if ("default_point_style".equals(styleId)){
                            style = this.mapObjectService.newDefaultPointMapObjectStyle(POIType.NORMAL);
                        }
                    }

                    //noinspection unchecked
                    mapObject.setStyle(new MultiValue<>(style));
                }

            } else {
                // set an invisible style to the map object
                MapStyle style = new MapStyle();
                // With a map but no style key, the object still gets a non-null style, so later
                // code that reads getStyle, such as the zoom fallbacks, sees this id instead of
                // null.
                style.setId("default_invisible_style");
                //noinspection unchecked
                mapObject.setStyle(new MultiValue<>(style));
            }

            // Selected, visited and label styles are plain id lookups with no default fallback, so
            // an unknown id stores null for that language.
            Object selectedStyleValue = jsonMapObject.get(FIELD_SELECTED_STYLE);

            if (selectedStyleValue != null) {
                if (selectedStyleValue instanceof JSONMap) {
                    //noinspection unchecked
                    MultiValue<MapStyle> styleMV = new MultiValue<>();

                    styleMap = (JSONMap) selectedStyleValue;
                    for (String lang : styleMap.keySet()) {

                        String styleId = styleMap.getString(lang);
                        MapStyle style = this.map.getStyle(styleId);
                        styleMV.set(lang, style);

                    }
                    mapObject.setSelectedStyle(styleMV);

                } else if (selectedStyleValue instanceof String) {
                    //noinspection unchecked
                    String styleId = (String) selectedStyleValue;

                    MapStyle style = this.map.getStyle(styleId);

                    //noinspection unchecked
                    mapObject.setSelectedStyle(new MultiValue<>(style));
                }
            }

            // Same shape as the selected style: a per-language object of ids or a single id
            // string.
            Object visitedStyleValue = jsonMapObject.get(FIELD_VISITED_STYLE);

            if (visitedStyleValue != null) {
                if (visitedStyleValue instanceof JSONMap) {
                    //noinspection unchecked
                    MultiValue<MapStyle> styleMV = new MultiValue<>();

                    styleMap = (JSONMap) visitedStyleValue;
                    for (String lang : styleMap.keySet()) {

                        String styleId = styleMap.getString(lang);
                        MapStyle style = this.map.getStyle(styleId);
                        styleMV.set(lang, style);

                    }
                    mapObject.setVisitedStyle(styleMV);

                } else if (visitedStyleValue instanceof String) {
                    //noinspection unchecked
                    String styleId = (String) visitedStyleValue;

                    MapStyle style = this.map.getStyle(styleId);

                    //noinspection unchecked
                    mapObject.setVisitedStyle(new MultiValue<>(style));
                }
            }

            // Same per-language or single-id lookup as the visited style, stored as the label
            // style.
            Object labelStyleValue = jsonMapObject.get(FIELD_LABEL_STYLE);

            if (labelStyleValue != null) {
                if (labelStyleValue instanceof JSONMap) {
                    //noinspection unchecked
                    MultiValue<MapStyle> styleMV = new MultiValue<>();

                    styleMap = (JSONMap) labelStyleValue;
                    for (String lang : styleMap.keySet()) {

                        String styleId = styleMap.getString(lang);
                        MapStyle style = this.map.getStyle(styleId);
                        styleMV.set(lang, style);

                    }
                    mapObject.setLabelStyle(styleMV);

                } else if (labelStyleValue instanceof String) {
                    //noinspection unchecked
                    String styleId = (String) labelStyleValue;

                    MapStyle style = this.map.getStyle(styleId);

                    //noinspection unchecked
                    mapObject.setLabelStyle(new MultiValue<>(style));
                }
            }
        } else if ("point".equals(mapObject.getType())) {
            // Without a map, point objects still get the service's default point style for their
            // POI type; other types keep no style.
            MapStyle style = this.mapObjectService.newDefaultPointMapObjectStyle(mapObject.getPOIType());
            mapObject.setStyle(new MultiValue<>(style));
        }


        // These flags are set before children are read because the children loop copies editable,
        // suggestible and subscribable from the parent.
        mapObject.setDraggable(getBoolean(jsonMapObject, FIELD_DRAGGABLE, false));
        mapObject.setEditable(getBoolean(jsonMapObject, FIELD_EDITABLE, false));


        mapObject.setSuggestible(getBoolean(jsonMapObject, FIELD_SUGGESTIBLE, false));
        mapObject.setSubscribable(getBoolean(jsonMapObject, FIELD_SUBSCRIBABLE, false));
        mapObject.setDatasourceId(getString(jsonMapObject, FIELD_DATASOURCE_ID, null));
        // When present, this replaces the datasource id read just above and switches the object to
        // override mode, where predicates come from the override_ keys and children are ignored.
        String overrideDatasourceId = getString(jsonMapObject, FIELD_OVERRIDE_DATASOURCE_ID, null);

        if (overrideDatasourceId == null) {
        
            JSONList childList = jsonMapObject.getList(FIELD_CHILDREN);

            if (childList != null) {
                // Children go through the list form of convert, which reads each child with this
                // same method, so nesting of any depth is handled.
                List<MapObject> children = this.convert(childList);

                // Each child takes its parent's hidden, actionable, editable, suggestible and
                // subscribable values, replacing whatever the child's own JSON said.
                for (MapObject mo : children) {
                    mo.setParent(mapObject);
                    mo.setHidden(mapObject.isHidden());
                    mo.setActionable(mapObject.isActionable());
                    mo.setEditable(mapObject.isEditable());
                    mo.setSuggestible(mapObject.isSuggestible());
                    mo.setSubscribable(mapObject.isSubscribable());
                }
                mapObject.setChildren(new IndexedList<>(children));
            } else {
                // No children key still yields an empty list, so children are never null after
                // convert.
                mapObject.setChildren(new IndexedList<MapObject>());
            }
        } else {
            // In override mode the object has no children, even if the JSON contains a children
            // list.
            mapObject.setChildren(new IndexedList<MapObject>());
            mapObject.setDatasourceId(overrideDatasourceId);
            JSONMap datasourceFilterPredicateJO = jsonMapObject.getMap(FIELD_OVERRIDE_DATASOURCE_FILTER_PREDICATE);
            
            if (datasourceFilterPredicateJO != null) {
                mapObject.setDatasourceFilterPredicate(predicateConverter.convert(datasourceFilterPredicateJO));
            }
            
            JSONList stylePredicatesJS = jsonMapObject.getList(FIELD_OVERRIDE_STYLE_PREDICATES);
            if (stylePredicatesJS != null) {
                mapObject.setStylePredicates(stylePredicateConverter.convert(stylePredicatesJS));
            }
            
            JSONList selectedStylePredicatesJS = jsonMapObject.getList(FIELD_OVERRIDE_SELECTED_STYLE_PREDICATES);
            if (selectedStylePredicatesJS != null) {
                mapObject.setSelectedStylePredicates(stylePredicateConverter.convert(selectedStylePredicatesJS));
            }

            JSONList statusStylePredicatesJS = jsonMapObject.getList(FIELD_OVERRIDE_STATUS_STYLE_PREDICATES);
            if (statusStylePredicatesJS != null) {
                mapObject.setStatusStylePredicates(stylePredicateConverter.convert(statusStylePredicatesJS));
            }

            // Unlike the other override predicates, symbol style predicates are read from the
            // plain key in both modes.
            JSONList symbolStylePredicatesJS = jsonMapObject.getList(FIELD_SYMBOL_STYLE_PREDICATES);
            if (symbolStylePredicatesJS != null) {
                mapObject.setSymbolStylePredicate(stylePredicateConverter.convert(symbolStylePredicatesJS));
            }
            
            JSONMap alwaysVisiblePredicateJO = jsonMapObject.getMap(FIELD_OVERRIDE_ALWAYS_VISIBLE_PREDICATE);
            if (alwaysVisiblePredicateJO != null) {
                mapObject.setAlwaysVisiblePredicate(predicateConverter.convert(alwaysVisiblePredicateJO));
            }
            
            
        }



        // svgPath is either one path string or a list of fragments.
        Object svgPathValue = jsonMapObject.get(FIELD_SVG_PATH);
        if (svgPathValue != null) {
            if (svgPathValue instanceof JSONList) {
                StringBuilder sb = new StringBuilder();
                JSONList svgPathJS = (JSONList) svgPathValue;
                ArrayList<BezierPathCommand> pathCommands = new ArrayList<>();
                // Fragments are parsed separately and their commands appended in order, while the
                // stored string is their concatenation; for ["M0 0", "L1 1"] the svg path becomes
                // "M0 0L1 1".
                for (int i = 0; i < svgPathJS.size(); i++) {
                    String path = svgPathJS.getString(i);
                    pathCommands.addAll(BezierPathUtils.createPathFromString(path, numberFactory));
                    sb.append(path);
                }
                mapObject.setPathCommands(pathCommands);
                mapObject.setSvgPath(sb.toString());
            } else if(svgPathValue instanceof String){
                String svgPath = (String) svgPathValue;
                mapObject.setPathCommands(BezierPathUtils.createPathFromString(svgPath, numberFactory));
                mapObject.setSvgPath(svgPath);
            }
        }

        // The encoded geometry is kept as the raw string; nothing here decodes it.
        mapObject.setEncodedGeometry(getString(jsonMapObject, FIELD_ENCODED_GEOMETRY, null));

        // Tabs are converted before the description because setDescription inserts a tab into this
        // list.
        JSONList tabsJS = jsonMapObject.getList(FIELD_TABS);
        if (tabsJS != null) {
            mapObject.setTabs(this.tabConverter.convert(tabsJS));
        }

        // The legacy key is read only when the current description key is absent or gives null.
        MultiValue<String> description = getStringMultiValue(jsonMapObject, FIELD_DESCRIPTION, null);

        if (description == null) {
            description = getStringMultiValue(jsonMapObject, FIELD_DESCRIPTION_LEGACY, null);
        }
        this.setDescription(mapObject, description); // it contains the tab (if it exists it contains icon and the plain text)
        // The html description has no tab handling and is not affected by setDescription.
        mapObject.setHtmlDescription(getStringMultiValue(jsonMapObject, FIELD_HTML_DESCRIPTION_LEGACY, null));
        mapObject.setUrl(getUrl(jsonMapObject, FIELD_URL, null));

        // Float.MIN_VALUE, the smallest positive float, marks "not set" for the minimum zoom, and
        // the writer omits the value while it holds that mark.
        mapObject.setMinZoom(getNumber(jsonMapObject, FIELD_VISIBLE_MIN_ZOOM_SCALE, Float.MIN_VALUE).floatValue());

        // Fallback chain: visibleMinZoomScale, then minZoom, then the default style's minimum zoom
        // when it is non-zero; for example with neither key and a style minimum of 12, the object
        // gets 12.
        if (mapObject.getMinZoom() == Float.MIN_VALUE) {
            mapObject.setMinZoom(getNumber(jsonMapObject, FIELD_MIN_ZOOM, Float.MIN_VALUE).floatValue());

            // get the min zoom from style
            if (mapObject.getMinZoom() == Float.MIN_VALUE && mapObject.getStyle() != null && mapObject.getStyle().getDefaultValue() != null
                    && mapObject.getStyle().getDefaultValue().getMinZoom() != 0) {
                mapObject.setMinZoom(mapObject.getStyle().getDefaultValue().getMinZoom());
            }
        }

        // Float.MAX_VALUE marks an unset maximum zoom; if still unset, a non-zero maximum from the
        // default style is used, for example 18.
        mapObject.setMaxZoom(getNumber(jsonMapObject, FIELD_MAX_ZOOM, Float.MAX_VALUE).floatValue());

        // get the max zoom from style
        if (mapObject.getMaxZoom() == Float.MAX_VALUE && mapObject.getStyle() != null && mapObject.getStyle().getDefaultValue() != null
                && mapObject.getStyle().getDefaultValue().getMaxZoom() != 0) {
            mapObject.setMaxZoom(mapObject.getStyle().getDefaultValue().getMaxZoom());
        }

        mapObject.setLinkTo(getString(jsonMapObject, FIELD_LINK_TO, null));

        // customInformation is read only when infos is absent, since the writer emits the same
        // list under both keys.
        JSONList infoJS = jsonMapObject.getList(FIELD_INFOS);
        // Entries are added to the object's existing info list rather than replacing it.
        if (infoJS != null) {
            mapObject.addAllInfos(this.infoConverter.convert(infoJS));
        }

        JSONList customInformationJS = jsonMapObject.getList(FIELD_CUSTOM_INFORMATION);
        if (customInformationJS != null && infoJS == null) {
            mapObject.addAllInfos(this.infoConverter.convert(customInformationJS));
        }

        // notifications
        JSONList jsonNotifications = jsonMapObject.getList(FIELD_NOTIFICATIONS);
        // Notifications are not stored on the object; they are converted and handed to the
        // notification manager during parsing.
        if (jsonNotifications != null) {
            Location location = mapObject.getLocation();
            // An object with only an origin has it projected to a location through the map's
            // projection.
            if (location == null && mapObject.getOrigin() != null) {
                location = projectionImpl.pointToLocation(mapObject.getOrigin());
            }
            // The converter is set up with the bundle, map and object ids before conversion, so
            // the id must already be read at this point.
            this.notificationConverter.setup(this.mapBundleId, this.map.getId(), mapObject.getId(),
                    location, null,
                    this.mapBundleName);
            List<Notification> notifications = this.notificationConverter.convert(jsonNotifications);
            // Saving happens immediately, once per object carrying notifications, whether or not
            // the returned object is later kept.
            this.notificationManager.saveNotifications(notifications);
        }

        // Access codes are stored as a list of strings.
        JSONList accessCodes = jsonMapObject.getList(FIELD_ACCESS_CODES);
        if (accessCodes != null) {
            mapObject.setAccessCodes(accessCodes.toStringList());
        }

        // share photo
        JSONMap sharePhotoJO = jsonMapObject.getMap(FIELD_SHARE_PHOTO_OVERLAY);

        if (sharePhotoJO != null) {
            mapObject.setSharePhotoOverlay(this.sharePhotoConverter.convert(sharePhotoJO));
        }

        // bundle ids
        JSONMap bundleIdsJO = jsonMapObject.getMap(FIELD_BUNDLE_IDS);

        // Only the keys of the bundleIds object are kept, as a list; their values are ignored.
        if (bundleIdsJO != null) {
            mapObject.setBundleIds(ArrayUtils.toList(bundleIdsJO.keySet()));
        }

        // map ids
        JSONMap mapIdsJO = jsonMapObject.getMap(FIELD_MAP_IDS);

        if (mapIdsJO != null) {
            // As with bundle ids, the map ids are the keys of the JSON object.
            mapObject.setMapIds(ArrayUtils.toList(mapIdsJO.keySet()));
        }

        mapObject.setObservation(getStringMultiValue(jsonMapObject, FIELD_OBSERVATION, null));
        mapObject.setChildrenSummary(getStringMultiValue(jsonMapObject, FIELD_CHILDREN_SUMMARY, null));

        // 0 marks a missing creation date; the writer emits the field only when it is greater than
        // 0.
        mapObject.setCreationDate(getLong(jsonMapObject, FIELD_CREATION_DATE, 0L));
        mapObject.setCreatedBy(getString(jsonMapObject, FIELD_CREATED_BY, null));
        mapObject.setCreatedByUserId(getString(jsonMapObject, FIELD_CREATED_BY_USER_ID, null));

        // -1 marks a missing id; the writer emits these ids only when they are 0 or more.
        mapObject.setEvoualaResourceId(getInt(jsonMapObject, FIELD_EVOUALA_RESOURCE_ID, -1));
        mapObject.setEvoualaFeatureId(getInt(jsonMapObject, FIELD_EVOUALA_FEATURE_ID, -1));

        // The JSON object is stored as-is, and the writer returns it under the same key.
        mapObject.setEvoualaInfo(jsonMapObject.getMap(FIELD_EVOUALA_INFO));

        mapObject.setToDelete(getBoolean(jsonMapObject, FIELD_TO_DELETE, false));
        mapObject.setReadyToReport(getBoolean(jsonMapObject, FIELD_READY_TO_REPORT, false));
        // Builds a map from each map id to its integer visibility level.
        JSONMap visibilityLevelByMapIds = jsonMapObject.getMap(FIELD_VISIBLITY_LEVEL_BY_MAP_IDS);
        if (visibilityLevelByMapIds != null) {
            HashMap<String, Integer> levels = new HashMap<>();
            for (String mapId : visibilityLevelByMapIds.keySet()) {
                levels.put(mapId, visibilityLevelByMapIds.getInt(mapId));
            }
            mapObject.setVisibilityLevelByMapIds(levels);
        }

        mapObject.setAccentColor(getColor(jsonMapObject, FIELD_ACCENT_COLOR, null));
        //noinspection unchecked
        mapObject.setQualifierLabel(getStringMultiValue(jsonMapObject, FIELD_QUALIFIER_LABEL, null));

        JSONMap placeInformationJO = jsonMapObject.getMap(FIELD_PLACE_INFORMATION);

        if (placeInformationJO != null) {
            mapObject.setPlaceInformation(this.placeInformationConverter.convert(placeInformationJO));
        }

        // Trail parsing runs later as a low-priority task, so the returned object may not yet have
        // trail information; the task writes into this same object and uses whichever trail
        // converter the latest setup built.
        final JSONMap finalTrailInformationJM = jsonMapObject.getMap(FIELD_TRAIL_INFORMATION);

        if (finalTrailInformationJM != null) {
            this.asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    mapObject.setTrailInformation(trailInformationConverter.convert(finalTrailInformationJM));
                }
            }, 0, AsyncManager.Priority.LOW);
        }

        // An explicit associated tileset id is kept; the search below runs only when this gives
        // null.
        mapObject.setAssociatedTilesetId(getString(jsonMapObject, FIELD_ASSOCIATED_TILESET_ID, null));

        // We look for the current map projection tiles layer and determine the associated layer id
        if ("path".equals(mapObject.getType()) && this.map != null && this.map.getProjection() != null
                && this.map.getProjection().getMapTileDetail() != null
                && this.map.getProjection().getMapTileDetail().getAvailableTilesets() != null
                && mapObject.getAssociatedTilesetId() == null) {

            // For paths, the first available tileset whose English name equals the object's
            // English name gives the id; if none matches the id stays null.
            for (MapTileset mapTileset : this.map.getProjection().getMapTileDetail().getAvailableTilesets()) {
                if (ObjectUtils.areValuesEqual(mapTileset.getName().get("en"), mapObject.getName().get("en"))) {
                    mapObject.setAssociatedTilesetId(mapTileset.getId());
                    break;
                }
            }
        }

        // opacity
        mapObject.setOpacity(getFloat(jsonMapObject, FIELD_OPACITY, 1.0F));
        // Opacity defaults to 1.0 and this panel flag to false when the keys are absent.
        mapObject.setVisibleInLayersPanel(getBoolean(jsonMapObject, FIELD_VISIBLE_IN_LAYERS_PANEL, false));
        
        // Legend items, pictograms and sections are set only when their lists are present, so
        // absent keys leave the object's own values.
        JSONList legendItems = getList(jsonMapObject, FIELD_LEGEND_ITEMS, null);
        if (legendItems != null) {
            mapObject.setLegendItems(mapLegendItemConverter.convert(legendItems));
        }

        JSONList pictograms = getList(jsonMapObject, FIELD_PICTOGRAMS, null);
        if (pictograms != null) {
            mapObject.setPictograms(externalResourceConverter.convert(pictograms));
        }

        JSONList sections = getList(jsonMapObject, FIELD_SECTIONS, null);
        if (sections != null) {
            mapObject.setSections(mapObjectSectionConverter.convert(sections));
        }


        // Distance markers
        
        mapObject.setShowDistanceMarkers(getBoolean(jsonMapObject, FIELD_SHOW_DISTANE_MARKERS, false));
        // Marker colors default to null; the distance threshold, text size and density default to
        // 0.
        mapObject.setDistanceMarkerFillColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_FILL_COLOR, null));
        mapObject.setDistanceMarkerStrokeColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_STROKE_COLOR, null));
        mapObject.setDistanceMarkerLabelTextColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR, null));
        mapObject.setDistanceMarkerDistanceThreshold(getInt(jsonMapObject, FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD, 0));
        mapObject.setDistanceMarkerPadding(getFloat(jsonMapObject, FIELD_DISTANCE_MARKER_PADDING, 0.0F));
        // Distance markers may overlap by default, whereas label markers further down do not.
        mapObject.setDistanceMarkerAllowOverlap(getBoolean(jsonMapObject, FIELD_DISTANCE_MARKER_ALLOW_OVERLAP, true));

        // Label markers
        mapObject.setShowLabelMarkers(getBoolean(jsonMapObject, FIELD_SHOW_LABEL_MARKERS, false));
        // Unlike the icon names, the label marker background names are passed to the two-argument
        // form with the installation path, and the value it returns is stored.
        mapObject.setLabelMarkerBackgroundFileName(transformToAbsolutePathFileName(getStringMultiValue(jsonMapObject, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null), mapBundleInstallationPath));
        mapObject.setLabelMarkerLabelOriginOffset(getPoint(jsonMapObject, FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET, null));
        mapObject.setLabelMarkerLabelTextColor(getColor(jsonMapObject, FIELD_LABEL_MARKER_LABEL_TEXT_COLOR, null));
        mapObject.setLabelMarkerLabelTextSize(getInt(jsonMapObject, FIELD_LABEL_MARKER_LABEL_TEXT_SIZE, 0));
        mapObject.setLabelMarkerDensityInMeters(getInt(jsonMapObject, FIELD_LABEL_MARKER_DENSITY_IN_METERS, 0));
        mapObject.setLabelMarkerUseShapeNameAsLabel(getBoolean(jsonMapObject, FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL, false));
        mapObject.setLabelMarkerPadding(getFloat(jsonMapObject, FIELD_LABEL_MARKER_PADDING, 0.0F));
        mapObject.setLabelMarkerAllowOverlap(getBoolean(jsonMapObject, FIELD_LABEL_MARKER_ALLOW_OVERLAP, false));
        mapObject.setLabelMarkerSize(getSize(jsonMapObject, FIELD_LABEL_MARKER_SIZE, null));


        // These plain predicate keys are read in both modes, so when both plain and override keys
        // are present the plain value read here replaces the override one.
        JSONMap datasourceFilterPredicateJO = jsonMapObject.getMap(FIELD_DATASOURCE_FILTER_PREDICATE);
        
        if (datasourceFilterPredicateJO != null) {
            mapObject.setDatasourceFilterPredicate(predicateConverter.convert(datasourceFilterPredicateJO));
        }
        
        JSONList stylePredicatesJS = jsonMapObject.getList(FIELD_STYLE_PREDICATES);
        if (stylePredicatesJS != null) {
            mapObject.setStylePredicates(stylePredicateConverter.convert(stylePredicatesJS));
        }
        
        JSONList selectedStylePredicatesJS = jsonMapObject.getList(FIELD_SELECTED_STYLE_PREDICATES);
        if (selectedStylePredicatesJS != null) {
            mapObject.setSelectedStylePredicates(stylePredicateConverter.convert(selectedStylePredicatesJS));
        }
        
        JSONList statusStylePredicatesJS = jsonMapObject.getList(FIELD_STATUS_STYLE_PREDICATES);
        if (statusStylePredicatesJS != null) {
            mapObject.setStatusStylePredicates(stylePredicateConverter.convert(statusStylePredicatesJS));
        }
        
        JSONMap alwaysVisiblePredicateJO = jsonMapObject.getMap(FIELD_ALWAYS_VISIBLE_PREDICATE);
        if (alwaysVisiblePredicateJO != null) {
            mapObject.setAlwaysVisiblePredicate(predicateConverter.convert(alwaysVisiblePredicateJO));
        }

        JSONList symbolStylePredicatesJS = jsonMapObject.getList(FIELD_SYMBOL_STYLE_PREDICATES);
        if (symbolStylePredicatesJS != null) {
            mapObject.setSymbolStylePredicate(stylePredicateConverter.convert(symbolStylePredicatesJS));
        }

        // Properties are stored as the raw JSON object, or null when absent, and written back
        // unchanged.
        mapObject.setProperties(jsonMapObject.getMap(FIELD_PROPERTIES));

        // Reviewable is tri-state: true gives REVIEWABLE, false gives NOT_REVIEWABLE, and an
        // absent key gives NOT_SPECIFIED.
        Boolean reviewable = getBoolean(jsonMapObject, FIELD_REVIEWABLE, null);
        if (reviewable != null) {
            mapObject.setReviewableState(reviewable ? MapObject.ReviewableState.REVIEWABLE
                    : MapObject.ReviewableState.NOT_REVIEWABLE);
        } else {
            mapObject.setReviewableState(MapObject.ReviewableState.NOT_SPECIFIED);
        }

        mapObject.setReviewFormQualifier(getString(jsonMapObject, FIELD_REVIEW_FORM_QUALIFIER, null));
        mapObject.setChildrenReviewable(getBoolean(jsonMapObject, FIELD_CHILDREN_REVIEWABLE, false));
        mapObject.setChildrenHideable(getBoolean(jsonMapObject, FIELD_CHILDREN_HIDEABLE, false));
        mapObject.setPremium(getBoolean(jsonMapObject, FIELD_PREMIUM, false));

        mapObject.setForceAlwaysVisible(getBoolean(jsonMapObject, FIELD_FORCE_ALWAYS_VISIBLE, false));

        // Source layer and map layer type are kept as plain strings, or null when absent.
        mapObject.setSourceLayer(getString(jsonMapObject, FIELD_SOURCE_LAYER, null));
        mapObject.setMapLayerType(getString(jsonMapObject, FIELD_MAP_LAYER_TYPE, null));

        // Trail information may still be pending on the async manager when the object is returned.
        return mapObject;
    }

    @Override
    public SimpleJSONMap convert(MapObject mapObject) {
        // Writes the object's fields to a new JSON map, skipping nulls and default values, in the
        // key shapes convert reads.
        SimpleJSONMap jsonMapObject = new SimpleJSONMap();

        if (mapObject.getType() != null) {
            // The stored type is written; a type folded on read, such as livetrack, is written as
            // path.
            jsonMapObject.put(FIELD_TYPE, mapObject.getType());
        }

	    if (mapObject.getName() != null) {
		    jsonMapObject.put(FIELD_NAME, mapObject.getName().toJSONMap());
	    }

        if (mapObject.getId() != null) {
            // Writing the id under both keys lets readers that check either key find it.
            jsonMapObject.put(FIELD_UID, mapObject.getId());
            jsonMapObject.put(FIELD_ID, mapObject.getId());
        }

        if (mapObject.getSummary() != null) {
            jsonMapObject.put(FIELD_SUMMARY, mapObject.getSummary().toJSONMap());
        }

        // Booleans are written only when they differ from the reader's defaults; a
        // visible-in-selector object omits the key and reads back as true.
        if (!mapObject.isVisibleInSelector()) {
            jsonMapObject.put(FIELD_VISIBLE_IN_SELECTOR, mapObject.isVisibleInSelector());
        }

        if (mapObject.isHidden()) {
            jsonMapObject.put(FIELD_HIDDEN, mapObject.isHidden());
        }

        if (mapObject.isHideable()) {
            jsonMapObject.put(FIELD_HIDEABLE, mapObject.isHideable());
        }

	    if (mapObject.getLabel() != null) {
		    jsonMapObject.put(FIELD_LABEL, mapObject.getLabel().toJSONMap());
	    }

        if (!mapObject.isInteractive()) {
            jsonMapObject.put(FIELD_INTERACTIVE, mapObject.isInteractive());
        }

        if (mapObject.getIconFilename() != null) {
            // The installation path is stripped from every language entry, so the stored names are
            // relative and convert can prefix them again.
            jsonMapObject.put(FIELD_ICON_FILE_NAME, this.transformToRelativePathFileName(mapObject.getIconFilename()).toJSONMap());
        }

        if (mapObject.getSelectedIconFilename() != null) {
            jsonMapObject.put(FIELD_SELECTED_ICON_FILE_NAME, this.transformToRelativePathFileName(mapObject.getSelectedIconFilename()).toJSONMap());
        }

	    if (mapObject.getIconUrl() != null) {
		    jsonMapObject.put(FIELD_ICON_URL, mapObject.getIconUrl().toJSONMap());
	    }

        if (mapObject.getLocation() != null) {
            // Only latLong is written for location; no origin key is emitted here.
            jsonMapObject.put(FIELD_LATLONG, this.toJSON(mapObject.getLocation()));
        }

        if (mapObject.getSize() != null) {
            jsonMapObject.put(FIELD_SIZE, this.toJSON(mapObject.getSize()));
        }

        // Each language's style is written by id; null entries are skipped, so that language is
        // absent from the output.
        if (mapObject.getStyle() != null) {
            JSONMap styleJO = new SimpleJSONMap();
            for (String lang : mapObject.getStyle().keySet()) {
                MapStyle mapStyle = mapObject.getStyle().get(lang);
                if (mapStyle == null) {
                    continue;
                }
                // A style with an embedded icon is written as an object holding its id, which the
                // reader treats as an inline style and passes to the style converter; others are
                // written as the bare id string.
                if (mapStyle.getEmbeddedIconId() != null) {
                    JSONMap embeddedStyle = new SimpleJSONMap();
                    embeddedStyle.put("id", mapStyle.getId());
                    styleJO.put(lang, embeddedStyle);
                } else {
                    styleJO.put(lang, mapStyle.getId());
                }
            }

            jsonMapObject.put(FIELD_STYLE, styleJO);
        }

        // Selected, visited and label styles are written as per-language id maps, skipping null
        // entries.
        if (mapObject.getSelectedStyle() != null) {
            JSONMap selectedStyleJO = new SimpleJSONMap();
            for (String lang : mapObject.getSelectedStyle().keySet()) {
                if (mapObject.getSelectedStyle().get(lang) != null) {
                    selectedStyleJO.put(lang, mapObject.getSelectedStyle().get(lang).getId());
                }
            }
            jsonMapObject.put(FIELD_SELECTED_STYLE, selectedStyleJO);
        }

        if (mapObject.getVisitedStyle() != null) {
            JSONMap visitedStyleJO = new SimpleJSONMap();
            for (String lang : mapObject.getVisitedStyle().keySet()) {
                if (mapObject.getVisitedStyle().get(lang) != null) {
                    visitedStyleJO.put(lang, mapObject.getVisitedStyle().get(lang).getId());
                }
            }
            jsonMapObject.put(FIELD_VISITED_STYLE, visitedStyleJO);
        }

        if (mapObject.getLabelStyle() != null) {
            JSONMap labelStyleJO = new SimpleJSONMap();
            for (String lang : mapObject.getLabelStyle().keySet()) {
                if (mapObject.getLabelStyle().get(lang) != null) {
                    labelStyleJO.put(lang, mapObject.getLabelStyle().get(lang).getId());
                }
            }
            jsonMapObject.put(FIELD_LABEL_STYLE, labelStyleJO);
        }

        // Children are written through the list form of convert, recursing with this method; an
        // empty child list writes no key.
        if (mapObject.getChildren() != null && mapObject.getChildren().size() > 0) {
            jsonMapObject.put(FIELD_CHILDREN, this.convert(mapObject.getChildren()));
        }

        if (mapObject.getSvgPath() != null) {
            jsonMapObject.put(FIELD_SVG_PATH, mapObject.getSvgPath());
        }

        if (mapObject.getEncodedGeometry() != null) {
            jsonMapObject.put(FIELD_ENCODED_GEOMETRY, mapObject.getEncodedGeometry());
        }


        if (mapObject.getTabs() != null && mapObject.getTabs().size() > 0) {
            // Tabs are written only when the list is non-empty.
            jsonMapObject.put(FIELD_TABS, this.tabConverter.convert(mapObject.getTabs()));
        }

        // Minimum and maximum zoom are written only when not at their unset marks, under minZoom
        // and maxZoom.
        if (mapObject.getMinZoom() != Float.MIN_VALUE) {
            jsonMapObject.put(FIELD_MIN_ZOOM, mapObject.getMinZoom());
        }

        if (mapObject.getMaxZoom() != Float.MAX_VALUE) {
            jsonMapObject.put(FIELD_MAX_ZOOM, mapObject.getMaxZoom());
        }

        if (mapObject.getLinkTo() != null) {
            jsonMapObject.put(FIELD_LINK_TO, mapObject.getLinkTo());
        }

        // The same info list is written under both keys; the reader uses customInformation only
        // when infos is absent, so entries are not added twice.
        if (mapObject.getInfos() != null && mapObject.getInfos().size() > 0) {
            jsonMapObject.put(FIELD_INFOS, this.infoConverter.convert(mapObject.getInfos()));
            jsonMapObject.put(FIELD_CUSTOM_INFORMATION, this.infoConverter.convert(mapObject.getInfos()));
        }

        if (mapObject.getAccessCodes() != null && mapObject.getAccessCodes().size() > 0) {
            jsonMapObject.put(FIELD_ACCESS_CODES, new SimpleJSONList(mapObject.getAccessCodes()));
        }

        if (mapObject.getSharePhotoOverlay() != null) {
            jsonMapObject.put(FIELD_SHARE_PHOTO_OVERLAY, this.sharePhotoConverter.convert(mapObject.getSharePhotoOverlay()));
        }

        // Ids are written as a JSON object mapping each id to true, the shape convert reads back
        // as keys.
        if (mapObject.getBundleIds() != null) {
            JSONMap bundleIdsJO = new SimpleJSONMap();

            for (String bundleId : mapObject.getBundleIds()) {
                bundleIdsJO.put(bundleId, true);
            }

            jsonMapObject.put(FIELD_BUNDLE_IDS, bundleIdsJO);
        }

        if (mapObject.getMapIds() != null) {
            JSONMap mapsJO = new SimpleJSONMap();

            for (String mapId : mapObject.getMapIds()) {
                mapsJO.put(mapId, true);
            }

            jsonMapObject.put(FIELD_MAP_IDS, mapsJO);
        }

        if (mapObject.getObservation() != null) {
            jsonMapObject.put(FIELD_OBSERVATION, mapObject.getObservation().toJSONMap());
        }

        // Matches the reader's 0 default: a non-positive creation date is not written.
        if (mapObject.getCreationDate() > 0) {
            jsonMapObject.put(FIELD_CREATION_DATE, mapObject.getCreationDate());
        }

        if (mapObject.getCreatedBy() != null) {
            jsonMapObject.put(FIELD_CREATED_BY, mapObject.getCreatedBy());
        }

        if (mapObject.getCreatedByUserId() != null) {
            jsonMapObject.put(FIELD_CREATED_BY_USER_ID, mapObject.getCreatedByUserId());
        }

        if (mapObject.isDraggable()) {
            jsonMapObject.put(FIELD_DRAGGABLE, mapObject.isDraggable());
        }

        if (mapObject.isEditable()) {
            jsonMapObject.put(FIELD_EDITABLE, mapObject.isEditable());
        }

        if (mapObject.isSuggestible()) {
            jsonMapObject.put(FIELD_SUGGESTIBLE, mapObject.isSuggestible());
        }
        if (mapObject.isSubscribable()) {
            jsonMapObject.put(FIELD_SUBSCRIBABLE, mapObject.isSubscribable());
        }

        // Matches the reader's -1 default: only ids of 0 or more are written.
        if (mapObject.getEvoualaResourceId() >= 0) {
            jsonMapObject.put(FIELD_EVOUALA_RESOURCE_ID, mapObject.getEvoualaResourceId());
        }

        if (mapObject.getEvoualaFeatureId() >= 0) {
            jsonMapObject.put(FIELD_EVOUALA_FEATURE_ID, mapObject.getEvoualaFeatureId());
        }

        if (mapObject.getEvoualaInfo() != null) {
            jsonMapObject.put(FIELD_EVOUALA_INFO, mapObject.getEvoualaInfo());
        }

        if (mapObject.isToDelete()) {
            jsonMapObject.put(FIELD_TO_DELETE, mapObject.isToDelete());
        }

        if (mapObject.getPOIType() != null) {
            // The POI type is written in lowercase, the form the reader passes to
            // POIType.fromString.
            jsonMapObject.put(FIELD_POI_TYPE, mapObject.getPOIType().toString().toLowerCase());
        }

        if (mapObject.isReadyToReport()) {
            jsonMapObject.put(FIELD_READY_TO_REPORT, mapObject.isReadyToReport());
        }

        // Each map id is written with its integer visibility level.
        if (mapObject.getVisibilityLevelByMapIds() != null) {
            JSONMap levelsJO = new SimpleJSONMap();
            for (String mapId : mapObject.getVisibilityLevelByMapIds().keySet()) {
                levelsJO.put(mapId, mapObject.getVisibilityLevelByMapIds().get(mapId));
            }
            jsonMapObject.put(FIELD_VISIBLITY_LEVEL_BY_MAP_IDS, levelsJO);
        }

        if (mapObject.getAccentColor() != null) {
            // The accent color is written as an RGBA string.
            jsonMapObject.put(FIELD_ACCENT_COLOR, mapObject.getAccentColor().toRGBAString());
        }

        if (mapObject.getQualifierLabel() != null) {
            jsonMapObject.put(FIELD_QUALIFIER_LABEL, mapObject.getQualifierLabel().toJSONMap());
        }

        if (mapObject.getPlaceInformation() != null) {
            jsonMapObject.put(FIELD_PLACE_INFORMATION, this.placeInformationConverter.convert(mapObject.getPlaceInformation()));
        }

        if (mapObject.getAssociatedTilesetId() != null) {
            jsonMapObject.put(FIELD_ASSOCIATED_TILESET_ID, mapObject.getAssociatedTilesetId());
        }

        // summary
        if (mapObject.getChildrenSummary() != null) {
            jsonMapObject.put(FIELD_CHILDREN_SUMMARY, mapObject.getChildrenSummary().toJSONMap());
        }


        // Properties go out as the stored JSON object, unchanged.
        if (mapObject.getProperties() != null) {
            jsonMapObject.put(FIELD_PROPERTIES, mapObject.getProperties());
        }

        return jsonMapObject;
    }

    @Override
    public void merge(final MapObject mapObject, final JSONMap jsonMapObject) {

        // merge updates an existing object in place from a partial JSON; most fields change only
        // when their key is present, and several other fields are left untouched.
        JSONMap styleMap;

        // Style ids are looked up directly in the map with no default fallbacks, so an unknown id
        // stores null for that language.
        Object styleValue = jsonMapObject.get(FIELD_STYLE);

        if (styleValue != null) {

            if (styleValue instanceof JSONMap) {
                //noinspection unchecked
                MultiValue<MapStyle> styleMV = new MultiValue<>();

                styleMap = (JSONMap) styleValue;
                for (String lang : styleMap.keySet()) {

                    String styleId = styleMap.getString(lang);
                    MapStyle style = this.map.getStyle(styleId);
                    styleMV.set(lang, style);

                }
                mapObject.setStyle(styleMV);

            } else if (styleValue instanceof String) {
                //noinspection unchecked
                String styleId = (String) styleValue;

                MapStyle style = this.map.getStyle(styleId);

                //noinspection unchecked
                mapObject.setStyle(new MultiValue<>(style));
            }

        }


        // Selected and visited styles follow the same direct lookup; the label style is not
        // merged.
        Object selectedStyleValue = jsonMapObject.get(FIELD_SELECTED_STYLE);

        if (selectedStyleValue != null) {
            if (selectedStyleValue instanceof JSONMap) {
                //noinspection unchecked
                MultiValue<MapStyle> styleMV = new MultiValue<>();

                styleMap = (JSONMap) selectedStyleValue;
                for (String lang : styleMap.keySet()) {

                    String styleId = styleMap.getString(lang);
                    MapStyle style = this.map.getStyle(styleId);
                    styleMV.set(lang, style);

                }
                mapObject.setSelectedStyle(styleMV);

            } else if (selectedStyleValue instanceof String) {
                //noinspection unchecked
                String styleId = (String) selectedStyleValue;

                MapStyle style = this.map.getStyle(styleId);

                //noinspection unchecked
                mapObject.setSelectedStyle(new MultiValue<>(style));
            }
        }


        Object visitedStyleValue = jsonMapObject.get(FIELD_VISITED_STYLE);

        if (visitedStyleValue != null) {
            if (visitedStyleValue instanceof JSONMap) {
                //noinspection unchecked
                MultiValue<MapStyle> styleMV = new MultiValue<>();

                styleMap = (JSONMap) visitedStyleValue;
                for (String lang : styleMap.keySet()) {

                    String styleId = styleMap.getString(lang);
                    MapStyle style = this.map.getStyle(styleId);
                    styleMV.set(lang, style);

                }
                mapObject.setVisitedStyle(styleMV);

            } else if (visitedStyleValue instanceof String) {
                //noinspection unchecked
                String styleId = (String) visitedStyleValue;

                MapStyle style = this.map.getStyle(styleId);

                //noinspection unchecked
                mapObject.setVisitedStyle(new MultiValue<>(style));
            }
        }


        // Each child JSON is matched by uid against the object's direct children and merged
        // recursively; entries without a uid or with no matching child are skipped.
        JSONList childJS = jsonMapObject.getList(FIELD_CHILDREN);

        if (childJS != null) {

            for (int i = 0; i < childJS.size(); i++) {
                JSONMap child = childJS.getMap(i);
                String uid = child.getString(FIELD_UID);
                if (uid != null) {
                    MapObject childMO = this.findChild(mapObject, uid);
                    if (childMO != null) {
                        this.merge(childMO, child);
                    }
                }
            }

        }


        // Notifications are matched against those already stored for this map and either merged
        // into or converted anew.
        JSONList notificationsJS = jsonMapObject.getList(FIELD_NOTIFICATIONS);
        // notifications
        if (notificationsJS != null) {
            // Only the object's location is passed here; unlike convert, no origin is projected.
            this.notificationConverter.setup(this.mapBundleId, this.map.getId(), mapObject.getId(),
                    mapObject.getLocation(), null,
                    this.mapBundleName);

            // Loads the map's existing notifications once, then searches that list for each
            // incoming entry.
            List<Notification> notifications = this.notificationManager.loadNotificationsForMap(this.mapBundleId, this.map.getId());
            List<Notification> updatedNotifications = new ArrayList<>();

            for (int i = 0; i < notificationsJS.size(); i++) {
                JSONMap notificationJS = notificationsJS.getMap(i);
                String id = notificationJS.getString(FIELD_ID);
                if (id != null) {
                    // Stored ids join bundle id, map id, object id and the entry id with
                    // underscores; for example "b", "m", "o" and "7" give "b_m_o_7".
                    Notification notification = this.findNotification(this.mapBundleId + "_" + this.map.getId() + "_" + mapObject.getId() + "_" + id, notifications);
                    if (notification == null) {
                        notification = this.notificationConverter.convert(notificationJS);
                    } else {
                        this.notificationConverter.merge(notification, notificationJS);
                    }
                    // Merged and newly converted notifications are collected and saved together;
                    // entries without an id are skipped.
                    updatedNotifications.add(notification);
                }
            }

            this.notificationManager.saveNotifications(updatedNotifications);
        }

        // share photo
        JSONMap sharePhotoJO = jsonMapObject.getMap(FIELD_SHARE_PHOTO_OVERLAY);

        if (sharePhotoJO != null) {
            // A present overlay replaces the current one entirely.
            mapObject.setSharePhotoOverlay(this.sharePhotoConverter.convert(sharePhotoJO));
        }

	    // bundle ids
	    JSONList bundleIdsJS = jsonMapObject.getList(FIELD_BUNDLE_IDS);

	    // Here bundle ids are read as a list and appended to the existing list, created if null,
	    // without checking for ids already present.
	    if (bundleIdsJS != null) {
		    List<String> bundleIds = mapObject.getBundleIds();
		    if (bundleIds == null) {
			    bundleIds = new ArrayList<>();
			    mapObject.setBundleIds(bundleIds);
		    }

		    for (int i = 0; i < bundleIdsJS.size(); i++) {
			    bundleIds.add(bundleIdsJS.getString(i));
		    }
	    }

	    // map ids
	    JSONList mapIdsJS = jsonMapObject.getList(FIELD_MAP_IDS);

	    // Map ids follow the same append-to-existing pattern as bundle ids.
	    if (mapIdsJS != null) {
		    List<String> mapIds = mapObject.getMapIds();
		    if (mapIds == null) {
			    mapIds = new ArrayList<>();
			    mapObject.setMapIds(mapIds);
		    }

		    for (int i = 0; i < mapIdsJS.size(); i++) {
			    mapIds.add(mapIdsJS.getString(i));
		    }
	    }


        // Each value defaults to the object's current one, so an absent key leaves it unchanged.
        mapObject.setShowDistanceMarkers(getBoolean(jsonMapObject, FIELD_SHOW_DISTANE_MARKERS, mapObject.isShowDistanceMarkers()));
        mapObject.setDistanceMarkerFillColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_FILL_COLOR, mapObject.getDistanceMarkerFillColor()));
        mapObject.setDistanceMarkerStrokeColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_STROKE_COLOR, mapObject.getDistanceMarkerStrokeColor()));
        mapObject.setDistanceMarkerLabelTextColor(getColor(jsonMapObject, FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR, mapObject.getDistanceMarkerLabelTextColor()));
        mapObject.setDistanceMarkerDistanceThreshold(getInt(jsonMapObject, FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD, mapObject.getDistanceMarkerDistanceThreshold()));
        mapObject.setDistanceMarkerPadding(getFloat(jsonMapObject, FIELD_DISTANCE_MARKER_PADDING, mapObject.getDistanceMarkerPadding()));
        mapObject.setDistanceMarkerAllowOverlap(getBoolean(jsonMapObject, FIELD_DISTANCE_MARKER_ALLOW_OVERLAP, mapObject.isDistanceMarkerAllowOverlap()));

        mapObject.setShowLabelMarkers(getBoolean(jsonMapObject, FIELD_SHOW_LABEL_MARKERS, mapObject.isShowLabelMarkers()));
        // The background names are replaced only when the key is present, and are then made
        // absolute with the installation path.
        if (getStringMultiValue(jsonMapObject, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null) != null) {
            mapObject.setLabelMarkerBackgroundFileName(transformToAbsolutePathFileName(getStringMultiValue(jsonMapObject, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null), mapBundleInstallationPath));
        }
        mapObject.setLabelMarkerLabelOriginOffset(getPoint(jsonMapObject, FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET, mapObject.getLabelMarkerLabelOriginOffset()));
        mapObject.setLabelMarkerLabelTextColor(getColor(jsonMapObject, FIELD_LABEL_MARKER_LABEL_TEXT_COLOR, mapObject.getLabelMarkerLabelTextColor()));
        mapObject.setLabelMarkerLabelTextSize(getInt(jsonMapObject, FIELD_LABEL_MARKER_LABEL_TEXT_SIZE, mapObject.getLabelMarkerLabelTextSize()));
        mapObject.setLabelMarkerDensityInMeters(getInt(jsonMapObject, FIELD_LABEL_MARKER_DENSITY_IN_METERS, mapObject.getLabelMarkerDensityInMeters()));
        mapObject.setLabelMarkerUseShapeNameAsLabel(getBoolean(jsonMapObject, FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL, mapObject.isLabelMarkerUseShapeNameAsLabel()));
        mapObject.setLabelMarkerPadding(getFloat(jsonMapObject, FIELD_LABEL_MARKER_PADDING, mapObject.getLabelMarkerPadding()));
        mapObject.setLabelMarkerAllowOverlap(getBoolean(jsonMapObject, FIELD_LABEL_MARKER_ALLOW_OVERLAP, mapObject.isLabelMarkerAllowOverlap()));

        // Present predicate keys replace the object's predicates wholly; absent ones leave them.
        // The always-visible predicate is not merged.
        JSONMap datasourceFilterPredicateJO = jsonMapObject.getMap(FIELD_DATASOURCE_FILTER_PREDICATE);
        
        if (datasourceFilterPredicateJO != null) {
            mapObject.setDatasourceFilterPredicate(predicateConverter.convert(datasourceFilterPredicateJO));
        }
        
        JSONList stylePredicatesJS = jsonMapObject.getList(FIELD_STYLE_PREDICATES);
        if (stylePredicatesJS != null) {
            mapObject.setStylePredicates(stylePredicateConverter.convert(stylePredicatesJS));
        }
        
        JSONList selectedStylePredicatesJS = jsonMapObject.getList(FIELD_SELECTED_STYLE_PREDICATES);
        if (selectedStylePredicatesJS != null) {
            mapObject.setSelectedStylePredicates(stylePredicateConverter.convert(selectedStylePredicatesJS));
        }
        
        JSONList statusStylePredicatesJS = jsonMapObject.getList(FIELD_STATUS_STYLE_PREDICATES);
        if (statusStylePredicatesJS != null) {
            mapObject.setStatusStylePredicates(stylePredicateConverter.convert(statusStylePredicatesJS));
        }

        JSONList symbolStylePredicatesJS = jsonMapObject.getList(FIELD_SYMBOL_STYLE_PREDICATES);
        if (symbolStylePredicatesJS != null) {
            mapObject.setSymbolStylePredicate(stylePredicateConverter.convert(symbolStylePredicatesJS));
        }

        JSONMap propertiesJO = jsonMapObject.getMap(FIELD_PROPERTIES);

        // Properties are replaced by the new object only when present, not combined key by key.
        if (propertiesJO != null) {
            mapObject.setProperties(propertiesJO);
        }

        // Unlike the fields above, an absent reviewable key resets the state to NOT_SPECIFIED
        // instead of keeping the current one.
        Boolean reviewable = getBoolean(jsonMapObject, FIELD_REVIEWABLE, null);
        if (reviewable != null) {
            mapObject.setReviewableState(reviewable ? MapObject.ReviewableState.REVIEWABLE
                    : MapObject.ReviewableState.NOT_REVIEWABLE);
        } else {
            mapObject.setReviewableState(MapObject.ReviewableState.NOT_SPECIFIED);
        }

        // Review form qualifier and children-hideable keep their current values when their keys
        // are absent.
        mapObject.setReviewFormQualifier(getString(jsonMapObject, FIELD_REVIEW_FORM_QUALIFIER, mapObject.getReviewFormQualifier()));
        mapObject.setChildrenHideable(getBoolean(jsonMapObject, FIELD_CHILDREN_HIDEABLE, mapObject.isChildrenHideable()));
    }

    //------------------------------------------------------------------------------------------------------------------
	// Private Methods
	//------------------------------------------------------------------------------------------------------------------

    private void setDescription(MapObject mapObject, MultiValue<String> description) {
        // there is no description
        if (description == null || description.isEmpty()) {
            // A null or empty description is stored as given and no tab is added.
            mapObject.setDescription(description);
            return;
        }

        // A plain text tab carrying the description is placed first unless the tabs already
        // include an HtmlTab.
        boolean createTab = true;

        if (mapObject.getTabs() != null) {
            for (Tab tab : mapObject.getTabs()) {
                if (tab instanceof HtmlTab) {
                    createTab = false;
                }
            }
        }

        if (createTab) {
            // The tab's icon and selected icon are ExternalResource objects built with -1 and
            // null.
            PlainTextTab tab = new PlainTextTab();
            tab.setIconFileName(new ExternalResource(-1, null));
            tab.setSelectedIconFileName(new ExternalResource(-1, null));
            tab.setText(description);
            // Inserting at index 0 puts the description tab before any tabs read from JSON.
            mapObject.getTabs().add(0, tab);
        }

            // The description is stored on the object whether or not a tab was created.
            mapObject.setDescription(description);
    }

    /**
     * Rewrites the given MultiValue in place; a null argument is ignored.
     */
    private void transformToAbsolutePathFileName(MultiValue<String> filenames) {
        if (filenames != null) {
            for (String language : filenames.keySet()) {
                String filename = filenames.get(language);
                // Plain concatenation: path "/data/bundle/" and name "icon.png" give
                // "/data/bundle/icon.png", so the path needs its own trailing separator.
                filenames.set(language, this.mapBundleInstallationPath + filename);
            }
        }
    }

    /**
     * Returns a new MultiValue and leaves the input unchanged; a null input gives an empty
     * MultiValue.
     */
    private MultiValue<String> transformToRelativePathFileName(MultiValue<String> filenames) {
        MultiValue<String> relativeFileNames = new MultiValue<>();

        if (filenames != null) {
            for (String language : filenames.keySet()) {
                String filename = filenames.get(language);
                // Every occurrence of the installation path is removed: "/data/bundle/icon.png"
                // with path "/data/bundle/" becomes "icon.png".
                relativeFileNames.set(language, filename.replace(mapBundleInstallationPath, ""));
            }
        }

        return relativeFileNames;
    }

    /**
     * Searches only direct children and returns the first whose id equals the uid, or null; deeper
     * levels are reached through merge's recursion.
     */
    private MapObject findChild(MapObject mapObject, String uid) {

        if (mapObject.getChildren() != null) {

            for (MapObject child : mapObject.getChildren()) {
                if (uid.equals(child.getId())) {
                    return child;
                }
            }

        }

        return null;
    }

    /**
     * Linear search returning the first notification whose id equals the uid; a null uid or list
     * gives null.
     */
    private Notification findNotification(String uid, List<Notification> notifications) {

        if (uid == null || notifications == null) {
            return null;
        }

        for (Notification o : notifications) {
            if (uid.equals(o.getId())) {
                return o;
            }
        }

        return null;
    }
}
