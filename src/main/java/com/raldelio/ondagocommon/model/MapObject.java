/*
 * Models one map element, a point, path or layer, with its texts, styles, icons, geometry and
 * display flags, plus child elements and a weak link to its parent. Most setters only store a
 * value. Only hidden, location, useStatusStyle, showDistanceMarkers and showLabelMarkers also
 * raise change notifications through the observable base class, and only when the value actually
 * changes. Several text fields fall back to getter blocks while they are unset. The get, set and
 * hasField methods give access by field name across several sources in turn: the free-form
 * properties map, place and trail information, the built-in fields and the info list. clone builds
 * a new object that shares almost every referenced value.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.collection.Indexable;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.datasource.converter.v110.V110PlaceInformationConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.Hideable;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MapObject extends ObservableObjectImpl implements Serializable, Indexable, TokenDataObject, FormModelObject, Hideable {
    // Types of shapes
    public static final String TYPE_LAYER = "layer";
    public static final String TYPE_POINT = "point";
    public static final String TYPE_PATH = "path";


    public static final String DEFAULT_ICON = "default_icon";

    /**
     * isTemporary looks for this text anywhere in the id, not only at its start.
     */
    public static final String TEMP_ID_PREFIX = "temp_id_";

    public enum ReviewableState {
        NOT_SPECIFIED,
        REVIEWABLE,
        NOT_REVIEWABLE
    }

    public enum POIType {
        NORMAL,
        TERRAIN_REPORT,
        EMERGENCY;

        /**
         * Delegates the text-to-constant lookup to EnumUtils.getEnumFromString for this enum.
         */
        public static POIType fromString(String value) {
            return EnumUtils.getEnumFromString(POIType.class, value);
        }
    }

    /**
     * Plain public holder of a datasource id, the id of a copied object and a closed flag. This
     * class only stores and returns it through suggestionComplementaryInfo, and clone hands the
     * same instance to the copy.
     */
    public static class SuggestionCreationStructure {
        public String datasourceId;
        public String idCopiedObject;
        public boolean closed;

        public SuggestionCreationStructure(String datasourceId, String idCopiedObject, boolean closed) {
            this.datasourceId = datasourceId;
            this.idCopiedObject = idCopiedObject;
            this.closed = closed;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * The only input of equals and hashCode. Changing it on an object already stored in a
     * hash-based collection breaks lookups for that object there.
     */
    private String id;
    /**
     * Compared against the TYPE_ constants. Together with polygon and multiGeometry it decides
     * what getGeometryType returns.
     */
    private String type;
    /**
     * Raw polygon flag used by getGeometryType and setGeometryType. isPolygon also counts a fill
     * colour on the default style.
     */
    private boolean polygon;
    private MultiValue<String> name;
    private MultiValue<String> summary;
    private MultiValue<String> description;
    private MultiValue<String> htmlDescription;
    private MultiValue<MapStyle> style;
    private MultiValue<MapStyle> selectedStyle;
    private MultiValue<MapStyle> visitedStyle;
    private MultiValue<MapStyle> statusStyle;
    private MultiValue<String> iconFilename;
    private MultiValue<String> selectedIconFilename;
    private MultiValue<String> iconUrl;
    private GenericBitmap iconBitmap;
    private String url;
    private List<Info> infos;
    private MultiValue<String> label;
    private String linkTo;
    private List<String> accessCodes;
    private boolean visibleInSelector;
    private boolean hideable;
    private boolean hidden;
    private boolean canApplyStatusDefaultStyle;
    private boolean interactive;
    private Location location;
    private Point origin;
    private Size size;
    private float minZoom;
    private float maxZoom;
    private String svgPath;
    /**
     * Converted through BezierPathUtils against size when it is set while size is already present;
     * see setPathCommands.
     */
    private List<BezierPathCommand> pathCommands;
    private String encodedGeometry;
    /**
     * Held weakly, so a child does not keep its parent reachable. getParent returns null once the
     * parent is gone or if it was never set.
     */
    private WeakReference<MapObject> parent;
    private IndexedList<MapObject> children;
    private boolean actionable;
    private boolean highRes;
    /**
     * Marked transient, so it is left out of Java serialization and is null after deserialization,
     * which makes isVisited report false.
     */
    private transient MapObjectVisit visit;
    private List<MapObjectStatus> status;
    private Waypoint waypoint;
    private Route route;
    private RecordedActivity recordedActivity;
    private SharePhoto sharePhotoOverlay;
    private boolean draggable;
    private boolean editable;
    private boolean suggestible;
    private boolean subscribable;
    private boolean useStatusStyle;
    /**
     * Starts at Integer.MIN_VALUE, so an object whose order was never set carries the lowest
     * possible value.
     */
    private int zOrder=Integer.MIN_VALUE;
    private MultiValue<String> observation;
    private MultiValue<String> childrenSummary;
    private String createdBy;
    private String createdByUserId;
    private long creationDate;
    private List<String> bundleIds;
    private List<String> mapIds;
    private boolean modified;
    private int evoualaResourceId;
    private int evoualaFeatureId;
    private boolean toDelete;
    private POIType poiType;
    private boolean readyToReport;
    private List<Location> geometryLocations;
    private java.util.Map<String, Integer> visibilityLevelByMapIds;
    /**
     * Boxed, so it may be null. getGeometryType treats null as not multi, while isOfMultiGeometry
     * returns the Boolean unchanged.
     */
    private Boolean multiGeometry;
    private JSONMap evoualaInfo;

    private Color accentColor;

    private MultiValue<String> qualifierLabel;
    private PlaceInformation placeInformation;
    private TrailInformation trailInformation;

    private MultiValue<MapStyle> labelStyle;
    private String associatedTilesetId;
    private String datasourceId;
    private String sourceLayer;
    private float opacity;
    private boolean visibleInLayersPanel;
    private List<MapLegendItem> legendItems;

    private List<ExternalResource> pictograms;
    private List<MapObjectSection> sections;

    // Distance markers style
    private boolean showDistanceMarkers;
    private Color distanceMarkerFillColor;
    private Color distanceMarkerStrokeColor;
    private Color distanceMarkerLabelTextColor;
    private int distanceMarkerDistanceThreshold;
    private float distanceMarkerPadding;
    private boolean distanceMarkerAllowOverlap;

    // Label markers style
    private boolean showLabelMarkers;
    private MultiValue<String> labelMarkerBackgroundFileName;
    private Point labelMarkerLabelOriginOffset;
    private Color labelMarkerLabelTextColor;
    private int labelMarkerLabelTextSize;
    private int labelMarkerDensityInMeters;
    private boolean labelMarkerUseShapeNameAsLabel;
    private float labelMarkerPadding;
    private boolean labelMarkerAllowOverlap;
    private Size labelMarkerSize;

    private Predicate datasourceFilterPredicate;
    private List<StylePredicate> stylePredicates;
    private List<StylePredicate> selectedStylePredicates;
    private List<StylePredicate> statusStylePredicates;
    private Predicate alwaysVisiblePredicate;
    private boolean isMapboxStyle = false;
    private List<StylePredicate> symbolStylePredicate;

    /**
     * Free-form map that get, set, hasField and the token methods consult before anything else.
     * set creates it on demand for names it cannot place elsewhere.
     */
    private JSONMap properties;

    private ReviewableState reviewableState;
    private String reviewFormQualifier;
    private boolean childrenHideable;
    private boolean childrenReviewable;

    /**
     * Holds -1 until a datasource id is set.
     */
    private int fromEvoualaDatasourceId = -1;
    private boolean premium;
    private boolean forceAlwaysVisible;
    private Alignment alignment = Alignment.VIEWPORT;

    /**
     * Supplier used as a fallback source for name, label, summary, description and linkTo. The
     * matching getter calls it on every read while the stored value is null, and the result is not
     * cached.
     */
    public interface GetterBlock<T> {
        T get();
    }

    private GetterBlock<MultiValue<String>> nameGetter;
    private GetterBlock<MultiValue<String>> labelGetter;
    private GetterBlock<MultiValue<String>> summaryGetter;
    private GetterBlock<MultiValue<String>> descriptionGetter;
    private GetterBlock<String> linkToGetter;

    private List<PictogramsMapping> pictogramsMappings;

    private SuggestionCreationStructure suggestionComplementaryInfo;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPoint() {
        return TYPE_POINT.equals(type);
    }

    public boolean isPath() {
        return TYPE_PATH.equals(type);
    }

    public boolean isLayer() {
        return TYPE_LAYER.equals(type);
    }

    /**
     * Returns the raw Boolean, which is null when setType was given null or when nothing has set
     * it.
     */
    public Boolean isOfMultiGeometry(){
        return multiGeometry;
    }

    /**
     * Matches the prefix at any position. For example, the id "x_temp_id_3" counts as temporary
     * because indexOf finds the prefix at index 2.
     */
    public boolean isTemporary() {
        return getId() != null && getId().indexOf(TEMP_ID_PREFIX) != -1;
    }

    /**
     * Appends through the lazily created list from getInfos. A null argument is ignored, and an
     * empty one adds nothing.
     */
    public void addAllInfos(List<Info> infos) {
        if (infos == null) {
            return;
        }
        getInfos().addAll(infos);
    }

    /**
     * Creates and keeps an empty list on the first call. Callers may add to the returned list
     * directly, and it is never null after this call.
     */
    public List<Info> getInfos() {
        if(infos == null) {
            infos = new ArrayList<Info>();
        }
        return infos;
    }

    public void addInfo(Info info) {
        if (info == null) {
            return;
        }
        getInfos().add(info);
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Sets type and the multi flag together but leaves polygon untouched. For example, calling
     * setType("path", false) after setGeometryType(POLYGON) keeps the object a POLYGON.
     */
    public void setType(String type, Boolean multiGeometry) {
        this.type = type;
        this.multiGeometry = multiGeometry;
    }

    public enum GeometryType{
        POINT,
        MULTI_POINT,
        LINE,
        MULTI_LINE,
        POLYGON,
        MULTI_POLYGON;

        /**
         * Delegates the text-to-constant lookup to EnumUtils.getEnumFromString for this enum.
         */
        public static GeometryType fromString(String type) {
            return EnumUtils.getEnumFromString(GeometryType.class, type);
        }
    };

    private String mapLayerType;

    public String getMapLayerType() {
        return mapLayerType;
    }

    public void setMapLayerType(String mapLayerType) {
        this.mapLayerType = mapLayerType;
    }

    /**
     * Derives the kind from type, from multiGeometry (null counts as false) and from the raw
     * polygon field, not from isPolygon. Any combination not listed stays POINT, including layers
     * and a point with polygon set. Example: type "path", multiGeometry null and polygon true
     * gives isMulti false and lands on POLYGON; the same with multiGeometry TRUE gives
     * MULTI_POLYGON.
     */
    public GeometryType getGeometryType(){
        GeometryType geometryType = GeometryType.POINT;
        boolean isMulti = Boolean.TRUE.equals(multiGeometry);

        if(TYPE_PATH.equals(getType()) && !isMulti && !polygon){
            geometryType = GeometryType.LINE;
        }
        else if(TYPE_PATH.equals(getType()) && isMulti && !polygon){
            geometryType = GeometryType.MULTI_LINE;
        }
        else if(TYPE_POINT.equals(getType()) && isMulti && !polygon){
            geometryType = GeometryType.MULTI_POINT;
        }
        else if(TYPE_PATH.equals(getType()) && !isMulti && polygon){
            geometryType = GeometryType.POLYGON;
        }
        else if(TYPE_PATH.equals(getType()) && isMulti && polygon){
            geometryType = GeometryType.MULTI_POLYGON;
        }

        return geometryType;
    }

    /**
     * Inverse of getGeometryType. Each of the six constants writes a type, multi and polygon
     * combination that getGeometryType maps back to the same constant.
     */
    public void setGeometryType(GeometryType geometryType){
        switch (geometryType) {
            case POINT:
                type = TYPE_POINT;
                multiGeometry = false;
                polygon = false;
                break;

            case MULTI_POINT:
                type = TYPE_POINT;
                multiGeometry = true;
                polygon = false;
                break;

            case LINE:
                type = TYPE_PATH;
                multiGeometry = false;
                polygon = false;
                break;

            case MULTI_LINE:
                type = TYPE_PATH;
                multiGeometry = true;
                polygon = false;
                break;

            case POLYGON:
                type = TYPE_PATH;
                multiGeometry = false;
                polygon = true;
                break;

            case MULTI_POLYGON:
                type = TYPE_PATH;
                multiGeometry = true;
                polygon = true;
                break;
        }
    }

    /**
     * True when the polygon flag is set or the style's "default" entry has a fill colour. For
     * example, a path with polygon false but a default fill colour counts as a polygon here, while
     * getGeometryType still returns LINE.
     */
    public boolean isPolygon() {
        boolean hasPathPolygonFill = false;
        if(getStyle() != null){
            MapStyle defaultLevelStyle = getStyle().get("default");
            if(defaultLevelStyle != null && defaultLevelStyle.getFillColor() != null){
                hasPathPolygonFill = true;
            }
        }
        return polygon || hasPathPolygonFill;
    }

    public void setPolygon(boolean polygon) {
        this.polygon = polygon;
    }

    /**
     * The stored name wins, and nameGetter is asked only while it is null. Setting a name hides
     * the getter, and setting null exposes it again.
     */
    @Override
    public MultiValue<String> getName() {
        MultiValue<String> value = name;
        if(value == null && nameGetter != null)
            value = nameGetter.get();
        return value;
    }

    public void setName(MultiValue<String> name) {
        this.name = name;
    }

    /**
     * Same fallback as getName, using summaryGetter.
     */
    @Override
    public MultiValue<String> getSummary() {
        MultiValue<String> value = summary;
        if(value == null && summaryGetter != null)
            value = summaryGetter.get();
        return value;
    }

    public void setSummary(MultiValue<String> summary) {
        this.summary = summary;
    }

    /**
     * Same fallback as getName, using descriptionGetter.
     */
    public MultiValue<String> getDescription() {
        MultiValue<String> value = description;
        if(value == null && descriptionGetter != null)
            value = descriptionGetter.get();
        return value;
    }

    public void setDescription(MultiValue<String> description) {
        this.description = description;
    }

    public MultiValue<String> getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(MultiValue<String> htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public MultiValue<MapStyle> getStyle() {
        return style;
    }

    public void setStyle(MultiValue<MapStyle> style) {
        this.style = style;
    }

    public MultiValue<MapStyle> getSelectedStyle() {
        return selectedStyle;
    }

    public void setSelectedStyle(MultiValue<MapStyle> selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    public MultiValue<MapStyle> getVisitedStyle() {
        return visitedStyle;
    }

    public void setVisitedStyle(MultiValue<MapStyle> visitedStyle) {
        this.visitedStyle = visitedStyle;
    }

    public MultiValue<MapStyle> getStatusStyle() {
        return statusStyle;
    }

    public void setStatusStyle(MultiValue<MapStyle> statusStyle) {
        this.statusStyle = statusStyle;
    }

    public MultiValue<String> getIconFilename() {
        return iconFilename;
    }

    public void setIconFilename(MultiValue<String> icon) {
        this.iconFilename = icon;
    }

    public MultiValue<String> getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(MultiValue<String> iconUrl) {
        this.iconUrl = iconUrl;
    }

    public MultiValue<String> getSelectedIconFilename() {
        return selectedIconFilename;
    }

    public void setSelectedIconFilename(MultiValue<String> selectedIcon) {
        this.selectedIconFilename = selectedIcon;
    }

    public GenericBitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(GenericBitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public boolean isVisibleInSelector() {
        return visibleInSelector;
    }

    public void setVisibleInSelector(boolean visibleInSelector) {
        this.visibleInSelector = visibleInSelector;
    }

    public boolean isHideable() {
        return hideable;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Stores the flag, pushes the same value down to every child recursively, then notifies only
     * if this object's own value changed. Children are updated even when this object already had
     * the value, so a call also re-aligns children whose flags differed.
     */
    @Override
    public void setHidden(boolean hidden) {
        boolean oldValue = this.hidden;
        this.hidden = hidden;
        if (hasChildren()) {
            // Iterates over a copy, so changes to the children list made during the recursive
            // calls do not disturb this loop.
            List<MapObject> childList = new ArrayList<MapObject>(getChildren());
            Iterator<MapObject> itr = childList.iterator();
            while (itr.hasNext()) {
                itr.next().setHidden(hidden);
            }
        }

        // The notification comes after the children were updated, so listeners already see the
        // whole subtree in the new state.
        if (oldValue != this.hidden) {
            notifyChanges("hidden", oldValue, this.hidden);
        }
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Notifies listeners with the old and new values only when ObjectUtils.areValuesEqual reports
     * them as different.
     */
    public void setLocation(Location location) {
        Location oldValue = this.location;
        this.location = location;
        if (!ObjectUtils.areValuesEqual(oldValue, this.location)) {
            notifyChanges("location", oldValue, this.location);
        }
    }

    public Point getOrigin() {
        return origin;
    }

    public void setOrigin(Point origin) {
        this.origin = origin;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null both when no parent was ever set and when the weakly held parent is gone.
     */
    public MapObject getParent() {
        return parent != null ? parent.get() : null;
    }

    /**
     * Wraps the argument in a new WeakReference on every call, so passing null leaves a reference
     * whose get returns null.
     */
    public void setParent(MapObject parent) {
        this.parent = new WeakReference<MapObject>(parent);
    }

    /**
     * Creates and keeps an empty list on the first call, so the result is never null.
     */
    public IndexedList<MapObject> getChildren() {
        if (children == null) {
            children = new IndexedList<MapObject>();
        }
        return children;
    }

    /**
     * Stores the given list itself. The listed children keep whatever parent references and hidden
     * flags they already had.
     */
    public void setChildren(IndexedList<MapObject> children) {
        this.children = children;
    }

    /**
     * Copies this object's hidden flag onto the child before appending, so a child added under a
     * hidden parent starts hidden. The child's parent reference is not touched here, and a null
     * child is ignored.
     */
    public void addChild(MapObject child) {
        if (child == null) {
            return;
        }
        child.setHidden(this.isHidden());
        if (children == null) {
            children = new IndexedList<MapObject>();
        }
        this.children.add(child);
    }

    /**
     * Unlike getChildren, this does not create the list, and it reports false for an empty list.
     */
    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public String getSvgPath() {
        return svgPath;
    }

    public void setSvgPath(String svgPath) {
        this.svgPath = svgPath;
    }

    public List<BezierPathCommand> getPathCommands() {
        return pathCommands;
    }

    /**
     * The conversion against size runs only when both size and the new list are non-null, so size
     * must be set first. Setting size afterwards does not convert a list that is already stored.
     */
    public void setPathCommands(List<BezierPathCommand> pathCommands) {
        this.pathCommands = pathCommands;
        if (this.size != null && this.pathCommands != null) {
            convertCommandPointsToRelativePoints();
        }
    }

    public String getEncodedGeometry() {
        return encodedGeometry;
    }

    public void setEncodedGeometry(String encodedGeometry) {
        this.encodedGeometry = encodedGeometry;
    }

    /**
     * Creates and keeps an empty list on the first call.
     */
    public List<Tab> getTabs() {
        if(tabs == null) {
            tabs = new ArrayList<Tab>();
        }
        return tabs;
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public float getMinZoom () { return minZoom; }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom () { return maxZoom; }

    public void setMaxZoom (float maxZoom) { this.maxZoom = maxZoom; }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    /**
     * Returns this object if it is actionable. Otherwise it returns the nearest actionable
     * ancestor found by following getParent, or null when the chain ends without one. Example: if
     * the leaf and its parent are not actionable but the grandparent is, the grandparent is
     * returned.
     */
    public MapObject findActionableMapObject() {
        MapObject actionableObject = null;
        if (this.isActionable()) {
            actionableObject = this;
        }
        else {// try to find an actionable parent
            MapObject parent = getParent();
            while(parent != null && actionableObject == null) {
                if (parent.isActionable()) {
                    actionableObject = parent;
                }
                else {
                    parent = parent.getParent();
                }
            }
        }
        return actionableObject;
    }

    /**
     * Delegates to BezierPathUtils with the current size. Within this class it is called only from
     * setPathCommands, once both values are present.
     */
    private void convertCommandPointsToRelativePoints() {
        BezierPathUtils.convertCommandsPointsToRelativePoints(pathCommands, size);
    }

    /**
     * Created lazily by getTabs. clone hands the same list instance to the copy.
     */
    private List<Tab> tabs;

    public boolean isHighRes() {
        return highRes;
    }

    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }

    /**
     * Linear search that compares each info id with the argument using equals. Returns the first
     * match, or null when the list was never created or nothing matches. Unlike getInfos, it does
     * not create the list.
     */
    @Override
    public Info getInfoById(String name) {
        Info info = null;
        if (this.infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                info = infos.get(i);
                if (info.getId().equals(name)){
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Same fallback as getName, using labelGetter.
     */
    @Override
    public MultiValue<String> getLabel() {
        MultiValue<String> value = label;
        if(value == null && labelGetter != null)
            value = labelGetter.get();
        return value;
    }

    public void setLabel(MultiValue<String> label) {
        this.label = label;
    }

    /**
     * Same fallback as getName, using linkToGetter.
     */
    public String getLinkTo() {
        String value = linkTo;
        if(value == null && linkToGetter != null)
            value = linkToGetter.get();
        return value;
    }

    public void setLinkTo(String linkTo) {
        this.linkTo = linkTo;
    }

    public List<String> getAccessCodes() {
        return accessCodes;
    }

    public void setAccessCodes(List<String> accessCodes) {
        this.accessCodes = accessCodes;
    }

    /**
     * Requires both a visit record and a positive visit count, so a record with zero visits
     * reports false.
     */
    public boolean isVisited () {
        return (visit != null && visit.getNbVisits() > 0);
    }

    public MapObjectVisit getVisit() {
        return visit;
    }

    public void setVisit(MapObjectVisit visit) {
        this.visit = visit;
    }

    public SharePhoto getSharePhotoOverlay() {
        return sharePhotoOverlay;
    }

    public void setSharePhotoOverlay(SharePhoto sharePhotoOverlay) {
        this.sharePhotoOverlay = sharePhotoOverlay;
    }

    public List<MapObjectStatus> getStatus() {
        return status;
    }

    public void setStatus(List<MapObjectStatus> status) {
        this.status = status;
    }

    public RecordedActivity getRecordedActivity() {
        return recordedActivity;
    }

    public void setRecordedActivity(RecordedActivity recordedActivity) {
        this.recordedActivity = recordedActivity;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isSuggestible() {
        return suggestible;
    }

    public void setSuggestible(boolean suggestible) {
        this.suggestible = suggestible;
    }

    /**
     * The stored flag alone is not enough. It must come with being a layer, having a non-empty
     * encoded geometry, or having a non-empty list of geometry locations. For example, a point
     * with subscribable true but no geometry string and no locations returns false.
     */
    public boolean isSubscribable() {
        return (subscribable && isLayer())
                || (subscribable && encodedGeometry != null && !encodedGeometry.isEmpty())
                || (subscribable && geometryLocations != null && !geometryLocations.isEmpty());
    }

    public void setSubscribable(boolean subscribable) {
        this.subscribable = subscribable;
    }

    public boolean isUseStatusStyle() {
        return useStatusStyle;
    }

    /**
     * Notifies listeners only when the flag actually flips.
     */
    public void setUseStatusStyle(boolean useStatusStyle) {
        boolean oldValue = this.useStatusStyle;
        this.useStatusStyle = useStatusStyle;

        if(oldValue != this.useStatusStyle){
            notifyChanges("useStatusStyle", oldValue, this.useStatusStyle);
        }
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public List<String> getBundleIds() {
        return bundleIds;
    }

    public void setBundleIds(List<String> bundleIds) {
        this.bundleIds = bundleIds;
    }

    public List<String> getMapIds() {
        return mapIds;
    }

    public void setMapIds(List<String> mapIds) {
        this.mapIds = mapIds;
    }

    public MultiValue<String> getObservation() {
        return observation;
    }

    public void setObservation(MultiValue<String> observation) {
        this.observation = observation;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(String createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public int getEvoualaResourceId() {
        return evoualaResourceId;
    }

    public void setEvoualaResourceId(int evoualaResourceId) {
        this.evoualaResourceId = evoualaResourceId;
    }

    public int getEvoualaFeatureId() {
        return evoualaFeatureId;
    }

    public void setEvoualaFeatureId(int evoualaFeatureId) {
        this.evoualaFeatureId = evoualaFeatureId;
    }

    public JSONMap getEvoualaInfo(){
        return evoualaInfo;
    }

    public void setEvoualaInfo(JSONMap evoualaInfo){
        this.evoualaInfo = evoualaInfo;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public POIType getPOIType() {
        return poiType;
    }

    public void setPOIType(POIType poiType) {
        this.poiType = poiType;
    }

    public boolean isReadyToReport() {
        return readyToReport;
    }

    public void setReadyToReport(boolean readyToReport) {
        this.readyToReport = readyToReport;
    }

    public boolean canApplyStatusDefaultStyle() {
        return canApplyStatusDefaultStyle;
    }

    public void setCanApplyStatusDefaultStyle(boolean canApplyStatusDefaultStyle) {
        this.canApplyStatusDefaultStyle = canApplyStatusDefaultStyle;
    }

    public java.util.Map<String, Integer> getVisibilityLevelByMapIds(){
        return visibilityLevelByMapIds;
    }

    public void setVisibilityLevelByMapIds(java.util.Map<String, Integer> visibilityLevelByMapIds){
        this.visibilityLevelByMapIds = visibilityLevelByMapIds;
    }

    public List<Location> getGeometryLocations() {
        return geometryLocations;
    }

    public void setGeometryLocations(List<Location> locations) {
        this.geometryLocations = locations;
    }

    public Color getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(Color accentColor) {
        this.accentColor = accentColor;
    }

    public MultiValue<String> getQualifierLabel() {
        return qualifierLabel;
    }

    public void setQualifierLabel(MultiValue<String> qualifierLabel) {
        this.qualifierLabel = qualifierLabel;
    }

    public PlaceInformation getPlaceInformation() {
        return placeInformation;
    }

    public void setPlaceInformation(PlaceInformation placeInformation) {
        this.placeInformation = placeInformation;
    }

    public TrailInformation getTrailInformation() {
        return trailInformation;
    }

    public void setTrailInformation(TrailInformation trailInformation) {
        this.trailInformation = trailInformation;
    }

    public MultiValue<MapStyle> getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(MultiValue<MapStyle> labelStyle) {
        this.labelStyle = labelStyle;
    }

    public String getAssociatedTilesetId() {
        return associatedTilesetId;
    }

    public void setAssociatedTilesetId(String associatedTilesetId) {
        this.associatedTilesetId = associatedTilesetId;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public String getSourceLayer() {
        return sourceLayer;
    }

    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public boolean isVisibleInLayersPanel() {
        return visibleInLayersPanel;
    }

    public void setVisibleInLayersPanel(boolean visibleInLayersPanel) {
        this.visibleInLayersPanel = visibleInLayersPanel;
    }

    public List<MapLegendItem> getLegendItems() {
        return legendItems;
    }

    public void setLegendItems(List<MapLegendItem> legendItems) {
        this.legendItems = legendItems;
    }

    public List<ExternalResource> getPictograms() {
        return pictograms;
    }

    public void setPictograms(List<ExternalResource> pictograms) {
        this.pictograms = pictograms;
    }

    /**
     * Creates the list on first use. A null pictogram is appended as it is.
     */
    public void addPictogram(ExternalResource pictogram) {
        if (this.pictograms == null) {
            pictograms = new ArrayList<>();
        }
        pictograms.add(pictogram);
    }

    public List<MapObjectSection> getSections() {
        return sections;
    }

    public void setSections(List<MapObjectSection> sections) {
        this.sections = sections;
    }

    public boolean isShowDistanceMarkers() {
        return showDistanceMarkers;
    }

    public MultiValue<String> getChildrenSummary() {
        return childrenSummary;
    }

    public void setChildrenSummary(MultiValue<String> childrenSummary) {
        this.childrenSummary = childrenSummary;
    }

    /**
     * Notifies listeners only when the flag actually flips.
     */
    public void setShowDistanceMarkers(boolean showDistanceMarkers) {
        boolean oldValue = this.showDistanceMarkers;
        this.showDistanceMarkers = showDistanceMarkers;

        if (oldValue != this.showDistanceMarkers) {
            notifyChanges("showDistanceMarkers", oldValue, this.showDistanceMarkers);
        }
    }

    public Color getDistanceMarkerFillColor() {
        return distanceMarkerFillColor;
    }

    public void setDistanceMarkerFillColor(Color distanceMarkerFillColor) {
        this.distanceMarkerFillColor = distanceMarkerFillColor;
    }

    public Color getDistanceMarkerStrokeColor() {
        return distanceMarkerStrokeColor;
    }

    public void setDistanceMarkerStrokeColor(Color distanceMarkerStrokeColor) {
        this.distanceMarkerStrokeColor = distanceMarkerStrokeColor;
    }

    public Color getDistanceMarkerLabelTextColor() {
        return distanceMarkerLabelTextColor;
    }

    public void setDistanceMarkerLabelTextColor(Color distanceMarkerLabelTextColor) {
        this.distanceMarkerLabelTextColor = distanceMarkerLabelTextColor;
    }

    public int getDistanceMarkerDistanceThreshold() {
        return distanceMarkerDistanceThreshold;
    }

    public void setDistanceMarkerDistanceThreshold(int distanceMarkerDistanceThreshold) {
        this.distanceMarkerDistanceThreshold = distanceMarkerDistanceThreshold;
    }

    public float getDistanceMarkerPadding() {
        return distanceMarkerPadding;
    }

    public void setDistanceMarkerPadding(float distanceMarkerPadding) {
        this.distanceMarkerPadding = distanceMarkerPadding;
    }

    public boolean isDistanceMarkerAllowOverlap() {
        return distanceMarkerAllowOverlap;
    }

    public void setDistanceMarkerAllowOverlap(boolean distanceMarkerAllowOverlap) {
        this.distanceMarkerAllowOverlap = distanceMarkerAllowOverlap;
    }

    public boolean isShowLabelMarkers() {
        return showLabelMarkers;
    }

    /**
     * Notifies listeners only when the flag actually flips.
     */
    public void setShowLabelMarkers(boolean showLabelMarkers) {
        boolean oldValue = this.showLabelMarkers;
        this.showLabelMarkers = showLabelMarkers;

        if (oldValue != this.showLabelMarkers) {
            notifyChanges("showLabelMarkers", oldValue, this.showLabelMarkers);
        }
    }

    public MultiValue<String> getLabelMarkerBackgroundFileName() {
        return labelMarkerBackgroundFileName;
    }

    public void setLabelMarkerBackgroundFileName(MultiValue<String> labelMarkerBackgroundFileName) {
        this.labelMarkerBackgroundFileName = labelMarkerBackgroundFileName;
    }

    public Point getLabelMarkerLabelOriginOffset() {
        return labelMarkerLabelOriginOffset;
    }

    public void setLabelMarkerLabelOriginOffset(Point labelMarkerLabelOriginOffset) {
        this.labelMarkerLabelOriginOffset = labelMarkerLabelOriginOffset;
    }

    public Color getLabelMarkerLabelTextColor() {
        return labelMarkerLabelTextColor;
    }

    public void setLabelMarkerLabelTextColor(Color labelMarkerLabelTextColor) {
        this.labelMarkerLabelTextColor = labelMarkerLabelTextColor;
    }

    public int getLabelMarkerLabelTextSize() {
        return labelMarkerLabelTextSize;
    }

    public void setLabelMarkerLabelTextSize(int labelMarkerLabelTextSize) {
        this.labelMarkerLabelTextSize = labelMarkerLabelTextSize;
    }

    public int getLabelMarkerDensityInMeters() {
        return labelMarkerDensityInMeters;
    }

    public void setLabelMarkerDensityInMeters(int labelMarkerDensityInMeters) {
        this.labelMarkerDensityInMeters = labelMarkerDensityInMeters;
    }

    public boolean isLabelMarkerUseShapeNameAsLabel() {
        return labelMarkerUseShapeNameAsLabel;
    }

    public void setLabelMarkerUseShapeNameAsLabel(boolean labelMarkerUseShapeNameAsLabel) {
        this.labelMarkerUseShapeNameAsLabel = labelMarkerUseShapeNameAsLabel;
    }

    public float getLabelMarkerPadding() {
        return labelMarkerPadding;
    }

    public void setLabelMarkerPadding(float labelMarkerPadding) {
        this.labelMarkerPadding = labelMarkerPadding;
    }

    public boolean isLabelMarkerAllowOverlap() {
        return labelMarkerAllowOverlap;
    }

    public void setLabelMarkerAllowOverlap(boolean labelMarkerAllowOverlap) {
        this.labelMarkerAllowOverlap = labelMarkerAllowOverlap;
    }

    public Size getLabelMarkerSize() {
        return labelMarkerSize;
    }

    public void setLabelMarkerSize(Size labelMarkerSize) {
        this.labelMarkerSize = labelMarkerSize;
    }

    public Predicate getDatasourceFilterPredicate() {
        return datasourceFilterPredicate;
    }

    public void setDatasourceFilterPredicate(Predicate datasourceFilterPredicate) {
        this.datasourceFilterPredicate = datasourceFilterPredicate;
    }

    public List<StylePredicate> getStylePredicates() {
        return stylePredicates;
    }

    public void setStylePredicates(List<StylePredicate> stylePredicates) {
        this.stylePredicates = stylePredicates;
    }

    public List<StylePredicate> getSelectedStylePredicates() {
        return selectedStylePredicates;
    }

    public void setSelectedStylePredicates(List<StylePredicate> selectedStylePredicates) {
        this.selectedStylePredicates = selectedStylePredicates;
    }

    public List<StylePredicate> getStatusStylePredicates() {
        return statusStylePredicates;
    }

    public void setStatusStylePredicates(List<StylePredicate> statusStylePredicates) {
        this.statusStylePredicates = statusStylePredicates;
    }

    public Predicate getAlwaysVisiblePredicate() {
        return alwaysVisiblePredicate;
    }

    public void setAlwaysVisiblePredicate(Predicate alwaysVisiblePredicate) {
        this.alwaysVisiblePredicate = alwaysVisiblePredicate;
    }

    public List<StylePredicate> getSymbolStylePredicate() {
        return symbolStylePredicate;
    }

    public void setSymbolStylePredicate(List<StylePredicate> symbolStylePredicate) {
        this.symbolStylePredicate = symbolStylePredicate;
    }

    public JSONMap getProperties() {
        return properties;
    }

    /**
     * Works on a new map, so the steps below do not change the stored properties map. Sources are
     * merged in this order: stored properties, then the name, then converted place information.
     */
    public JSONMap getMergedProperties(String name) {
        JSONMap allProperties = new SimpleJSONMap();
        allProperties.mergeJSONMap(this.properties);

        // The name is written to every field in GeoJSONService.NAME_FIELD_NAMES, but only when
        // none of them already holds a non-null value. A single present name field blocks all of
        // them.
        if (name != null) {
            boolean nameFound = false;
            for (String field : GeoJSONService.NAME_FIELD_NAMES) {
                if (allProperties.get(field) != null) {
                    nameFound = true;
                    break;
                }
            }

            if (!nameFound) {
                for (String field : GeoJSONService.NAME_FIELD_NAMES) {
                    allProperties.put(field, name);
                }
            }
        }

        if (this.placeInformation != null) {
            V110PlaceInformationConverter placeInfoConverter = new V110PlaceInformationConverter();
            JSONMap placeInformationJSON = placeInfoConverter.convert(this.placeInformation);
            // The location entry is dropped from the converted place information before merging,
            // so this source adds no location to the result.
            placeInformationJSON.remove("location");
            allProperties.mergeJSONMap(placeInformationJSON);
        }

        return allProperties;
    }

    public void setProperties(JSONMap properties) {
        this.properties = properties;
    }

    public ReviewableState getReviewableState() {
        return reviewableState;
    }

    public boolean isForceAlwaysVisible() {
        return forceAlwaysVisible;
    }

    public void setForceAlwaysVisible(boolean forceAlwaysVisible) {
        this.forceAlwaysVisible = forceAlwaysVisible;
    }

    public void setReviewableState(ReviewableState reviewableState) {
        this.reviewableState = reviewableState;
    }

    public String getReviewFormQualifier() {
        return reviewFormQualifier;
    }

    public void setReviewFormQualifier(String reviewFormQualifier) {
        this.reviewFormQualifier = reviewFormQualifier;
    }

    public boolean isChildrenHideable() {
        return childrenHideable;
    }

    public void setChildrenHideable(boolean childrenHideable) {
        this.childrenHideable = childrenHideable;
    }

    public boolean isChildrenReviewable() {
        return childrenReviewable;
    }

    public void setChildrenReviewable(boolean childrenReviewable) {
        this.childrenReviewable = childrenReviewable;
    }

    public int getFromEvoualaDatasourceId() {
        return fromEvoualaDatasourceId;
    }

    public void setFromEvoualaDatasourceId(int fromEvoualaDatasourceId) {
        this.fromEvoualaDatasourceId = fromEvoualaDatasourceId;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * VIEWPORT is the default held by the alignment field.
     */
    public enum Alignment {
        MAP, VIEWPORT
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * The getter-block accessors below only store and return the blocks. The fallback itself
     * happens in getName, getLabel, getSummary, getDescription and getLinkTo.
     */
    public GetterBlock<MultiValue<String>> getNameGetter() {
        return nameGetter;
    }

    public void setNameGetter(GetterBlock<MultiValue<String>> nameGetter) {
        this.nameGetter = nameGetter;
    }

    public GetterBlock<MultiValue<String>> getLabelGetter() {
        return labelGetter;
    }

    public void setLabelGetter(GetterBlock<MultiValue<String>> labelGetter) {
        this.labelGetter = labelGetter;
    }

    public GetterBlock<MultiValue<String>> getSummaryGetter() {
        return summaryGetter;
    }

    public void setSummaryGetter(GetterBlock<MultiValue<String>> summaryGetter) {
        this.summaryGetter = summaryGetter;
    }

    public GetterBlock<MultiValue<String>> getDescriptionGetter() {
        return descriptionGetter;
    }

    public void setDescriptionGetter(GetterBlock<MultiValue<String>> descriptionGetter) {
        this.descriptionGetter = descriptionGetter;
    }

    public void setLinkToGetter(GetterBlock<String> linkToGetter) {
        this.linkToGetter = linkToGetter;
    }

    public SuggestionCreationStructure getSuggestionComplementaryInfo() {
        return suggestionComplementaryInfo;
    }

    public void setSuggestionComplementaryInfo(SuggestionCreationStructure suggestionComplementaryInfo) {
        this.suggestionComplementaryInfo = suggestionComplementaryInfo;
    }

    /**
     * Copies values from properties into the infos whose id is a key there. A null value clears
     * the info, a String is wrapped in a new MultiValue, a MultiValue is passed through, and any
     * other type leaves the info unchanged. properties must be non-null whenever the info list is
     * non-empty, because hasField is called on it directly.
     */
    public <T> void syncInfosWithProperties() {
        List<Info> infos = getInfos();

        for (Info info : infos) {
            if (properties.hasField(info.getId())){
                Object value = properties.get(info.getId());
                if (value == null) {
                    info.setValue(null);
                }
                else if (value instanceof String) {
                    info.setValue(new MultiValue<String>((String) value));
                }
                else if (value instanceof MultiValue) {
                    info.setValue((MultiValue<String>) value);
                }
            }
        }
    }

    public boolean isMapboxStyle() {
        return isMapboxStyle;
    }

    public void setIsMapboxStyle(boolean isMapboxStyle) {
        this.isMapboxStyle = isMapboxStyle;
    }

    public List<PictogramsMapping> getPictogramsMappings() {
        return pictogramsMappings;
    }

    public void setPictogramsMappings(List<PictogramsMapping> pictogramsMappings) {
        this.pictogramsMappings = pictogramsMappings;
    }

    /**
     * Hashes the id alone, so objects that equals reports as equal share a hash code.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Only the id counts. Two objects of exactly the same class are equal when their ids are equal
     * or both null, whatever else differs. Because getClass is compared, an instance of a subclass
     * never equals a MapObject.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MapObject other = (MapObject) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Reads only from properties. Without a properties map it returns null and does not look at
     * the infos.
     */
    @Override
    public String getTokenStringValue(String key) {
        if (this.properties != null) {
            return this.properties.getString(key);
        }
        return null;
    }

    /**
     * When properties exists it alone answers, even if the key is absent there. The info list is
     * searched only when properties is null, and the first info whose id equals the key wins.
     */
    @Override
    public Object getTokenValue(String key) {
        if (this.properties != null) {
            return this.properties.get(key);
        } else if (this.infos != null) {
            for (Info info : this.infos) {
                if (info.getId().equals(key)) {
                    return info.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Built-in names that hasField reports as present whether or not their value is set.
     */
    private static final List<String> SUPPORTED_FIELDS = ArrayUtils.newList("id",
            "type", "name", "summary", "description",
            "htmlDescription", "iconFilename", "selectedIconFilename",
            "iconUrl", "url", "label", "linkTo", "hideable",
            "hidden", "interactive", "location", "origin",
            "size", "minZoom", "maxZoom", "svgPath", "encodedGeometry",
            "actionable", "visit", "draggable", "editable",
            "observation", "childrenSummary", "creationDate", "createdBy", "properties");

    /**
     * One list shared by every instance and returned by getDateFormats. The full date-time pattern
     * comes before the date-only one.
     */
    private static final List<SimpleDateFormat> dateFormatList = Arrays.asList(
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd")
    );


    /**
     * Resolves a field by name through a fixed order of sources and casts the result to T without
     * a check, so a wrong T shows up as a ClassCastException at the caller. This method is
     * synchronized on the object, but set is not.
     */
    @Override
    public synchronized <T> T get(String field) {
        Object fieldValue = null;

        T result = null;

        // A key present in a properties map that is a map wins outright. Its value is returned
        // even when that value is null.
        if (this.properties != null && this.properties.isMap() && this.properties.hasField(field)){
            fieldValue = this.properties.get(field);
            return (T) fieldValue;
        }

        // On this first pass, place information is tried before trail information. A null from
        // either lets the lookup continue.
        if (this.placeInformation != null && this.placeInformation.hasField(field))
            fieldValue = this.placeInformation.<T>get(field);

        if (fieldValue == null) {
            if (this.trailInformation != null && this.trailInformation.hasField(field))
                fieldValue = this.trailInformation.<T>get(field);
        }

        // Built-in fields are reached only when neither information object produced a non-null
        // value. Primitive fields come back boxed, and text fields go through their getters, so
        // "name" can yield nameGetter's value. Example: get("minZoom") with no properties, place
        // or trail entry returns Float.valueOf(minZoom).
        if (fieldValue == null) {
            if ("id".equals(field)){
                result = (T) this.getId();
                return result;
            }
            else if ("type".equals(field)){
                result = (T) this.getType();
                return result;
            }
            else if ("name".equals(field)){
                result = (T) this.getName();
                return result;
            }
            else if ("summary".equals(field)){
                result = (T) this.getSummary();
                return result;
            }
            else if ("description".equals(field)){
                result = (T) this.getDescription();
                return result;
            }
            else if ("htmlDescription".equals(field)){
                result = (T) this.getHtmlDescription();
                return result;
            }
            else if ("iconFilename".equals(field)){
                result = (T) this.getIconFilename();
                return result;
            }
            else if ("selectedIconFilename".equals(field)){
                result = (T) this.getSelectedIconFilename();
                return result;
            }
            else if ("iconUrl".equals(field)){
                result = (T) this.getIconUrl();
                return result;
            }
            else if ("url".equals(field)){
                result = (T) this.getUrl();
                return result;
            }
            else if ("label".equals(field)){
                result = (T) this.getLabel();
                return result;
            }
            else if ("linkTo".equals(field)) {
                result = (T) this.getLinkTo();
                return result;
            }
            else if ("hideable".equals(field)){
                result = (T) Boolean.valueOf(this.isHideable());
                return result;
            }
            else if ("hidden".equals(field)){
                result = (T) Boolean.valueOf(this.isHidden());
                return result;
            }
            else if ("interactive".equals(field)){
                result = (T) Boolean.valueOf(this.isInteractive());
                return result;
            }
            else if ("location".equals(field)){
                result = (T) this.getLocation();
                return result;
            }
            else if ("origin".equals(field)){
                result = (T) this.getOrigin();
                return result;
            }
            else if ("size".equals(field)){
                result = (T) this.getSize();
                return result;
            }
            else if ("minZoom".equals(field)){
                result = (T) Float.valueOf(this.getMinZoom());
                return result;
            }
            else if ("maxZoom".equals(field)){
                result = (T) Float.valueOf(this.getMaxZoom());
                return result;
            }
            else if ("svgPath".equals(field)){
                result = (T) this.getSvgPath();
                return result;
            }
            else if ("encodedGeometry".equals(field)){
                result = (T) this.getEncodedGeometry();
                return result;
            }
            else if ("status".equals(field)){
                result = (T) this.getStatus();
                return result;
            }
            else if ("actionable".equals(field)){
                result = (T) Boolean.valueOf(this.isActionable());
                return result;
            }
            else if ("visit".equals(field)){
                result = (T) this.getVisit();
                return result;
            }
            else if ("draggable".equals(field)){
                result = (T) Boolean.valueOf(this.isDraggable());
                return result;
            }
            else if ("editable".equals(field)){
                result = (T) Boolean.valueOf(this.isEditable());
                return result;
            }
            else if ("observation".equals(field)){
                result = (T) this.getObservation();
                return result;
            }
            else if ("childrenSummary".equals(field)){
                result = (T) this.getChildrenSummary();
                return result;
            }
            else if ("creationDate".equals(field)){
                result = (T) Long.valueOf(this.getCreationDate());
                return result;
            }
            else if ("createdBy".equals(field)){
                result = (T) this.getCreatedBy();
                return result;
            }
            else if ("properties".equals(field)){
                result = (T) this.getProperties();
                return result;
            }
        }

        // This second pass overwrites what the first pass found. When both information objects
        // have the field, trail information's value is taken, and place information is asked again
        // only if that value is null. Example: place x=A and trail x=B yields B.
        if (this.trailInformation != null && this.trailInformation.hasField(field)) {
            fieldValue = this.trailInformation.<T>get(field);
        }

        if (fieldValue == null) {
            if (this.placeInformation != null && this.placeInformation.hasField(field)) {
                fieldValue = this.placeInformation.<T>get(field);
            }
        }

        // The info list is the last resort. The loop does not stop at a match, so when several
        // infos share the id, the last one's value is returned.
        if (fieldValue == null) {
            List<Info> infos = this.infos;
            if (infos != null) {
                for (Info info : infos) {
                    if (field.equals(info.getId())) {
                        fieldValue = info.getValue();
                    }
                }
            }
        }

        return (T) fieldValue;
    }

    /**
     * Sends the value to one destination, checked in this order: an existing properties key, a
     * built-in field whose expected type matches, place information, trail information, and
     * finally the properties map, created if missing. A built-in name with a value of another type
     * falls through. For example, set("minZoom", Integer.valueOf(5)) is not a Float, so it goes to
     * place or trail information if either has the field, otherwise into properties under
     * "minZoom".
     */
    @Override
    public <T> void set(String field, T value) {
        if (this.properties != null && this.properties.hasField(field)) {
            this.properties.set(field, value);
        } else if ("id".equals(field) && value instanceof String) {
            this.setId((String) value);
        } else if ("name".equals(field) && value instanceof MultiValue) {
            this.setName((MultiValue<String>) value);
        } else if ("summary".equals(field) && value instanceof MultiValue) {
            this.setSummary((MultiValue<String>) value);
        } else if ("description".equals(field) && value instanceof MultiValue) {
            this.setDescription((MultiValue<String>) value);
        } else if ("childrenSummary".equals(field) && value instanceof MultiValue) {
            this.setChildrenSummary((MultiValue<String>) value);
        } else if ("htmlDescription".equals(field) && value instanceof MultiValue) {
            this.setHtmlDescription((MultiValue<String>) value);
        } else if ("iconFilename".equals(field) && value instanceof MultiValue) {
            this.setIconFilename((MultiValue<String>) value);
        } else if ("selectedIconFilename".equals(field) && value instanceof MultiValue) {
            this.setSelectedIconFilename((MultiValue<String>) value);
        } else if ("iconUrl".equals(field) && value instanceof MultiValue) {
            this.setIconUrl((MultiValue<String>) value);
        } else if ("url".equals(field) && value instanceof String) {
            this.setUrl((String) value);
        } else if ("label".equals(field) && value instanceof MultiValue) {
            this.setLabel((MultiValue<String>) value);
        } else if ("linkTo".equals(field) && value instanceof String) {
            this.setLinkTo((String) value);
        } else if ("hideable".equals(field) && value instanceof Boolean) {
            this.setHideable((Boolean) value);
        } else if ("hidden".equals(field) && value instanceof Boolean) {
            // Goes through setHidden, so the children follow and listeners are notified. The
            // location branch likewise goes through setLocation's notification.
            this.setHidden((Boolean) value);
        } else if ("interactive".equals(field) && value instanceof Boolean) {
            this.setInteractive((Boolean) value);
        } else if ("location".equals(field) && value instanceof Location) {
            this.setLocation((Location) value);
        } else if ("origin".equals(field) && value instanceof Point) {
            this.setOrigin((Point) value);
        } else if ("size".equals(field) && value instanceof Size) {
            this.setSize((Size) value);
        } else if ("minZoom".equals(field) && value instanceof Float) {
            this.setMinZoom((Float) value);
        } else if ("maxZoom".equals(field) && value instanceof Float) {
            this.setMaxZoom((Float) value);
        } else if ("svgPath".equals(field) && value instanceof String) {
            this.setSvgPath((String) value);
        } else if ("encodedGeometry".equals(field) && value instanceof String) {
            this.setEncodedGeometry((String) value);
        } else if ("status".equals(field) && value instanceof List) {
            this.setStatus((List<MapObjectStatus>) value);
        } else if ("actionable".equals(field) && value instanceof Boolean) {
            this.setActionable((Boolean) value);
        } else if ("visit".equals(field) && value instanceof MapObjectVisit) {
            this.setVisit((MapObjectVisit) value);
        } else if ("draggable".equals(field) && value instanceof Boolean) {
            this.setDraggable((Boolean) value);
        } else if ("editable".equals(field) && value instanceof Boolean) {
            this.setEditable((Boolean) value);
        } else if ("observation".equals(field) && value instanceof MultiValue) {
            this.setObservation((MultiValue<String>) value);
        } else if ("creationDate".equals(field) && value instanceof Number) {
            this.setCreationDate(((Number) value).longValue());
        } else if ("createdBy".equals(field)) {
            this.setCreatedBy((String) value);
        } else if ("properties".equals(field) && value instanceof JSONMap) {
            this.setProperties((JSONMap) value);
        } else if (this.placeInformation != null && this.placeInformation.hasField(field)) {
            this.placeInformation.set(field, value);
        } else if (this.trailInformation != null && this.trailInformation.hasField(field)) {
            this.trailInformation.set(field, value);
        } else {
            // Fallback for unknown names. Once the value is in properties, hasField finds it there
            // and get returns it first.
            JSONMap props = this.getProperties();
            if (props == null) {
                props = new SimpleJSONMap();
                this.setProperties(props);
            }
            props.set(field, value);
        }
    }

    /**
     * True for built-in names even when unset. Otherwise it asks place information, trail
     * information and properties in turn. The info list is not consulted, so a name that get can
     * resolve only through the infos reports false here.
     */
    @Override
    public boolean hasField(String field) {
        boolean hasField = SUPPORTED_FIELDS.indexOf(field) >= 0;

        if (!hasField && this.placeInformation != null) {
            hasField = this.placeInformation.hasField(field);
        }

        if (!hasField && this.trailInformation != null) {
            hasField = this.trailInformation.hasField(field);
        }

        if (!hasField && this.properties != null){
            hasField = this.properties.hasField(field);
        }

        return hasField;
    }

    @Override
    public List<SimpleDateFormat> getDateFormats() {
        return dateFormatList;
    }


    /**
     * Builds a new MapObject that shares this object's referenced values rather than copying them.
     * Styles, children, tabs, properties, place and trail information and getter blocks are the
     * same instances, so changes made through either object show in both. Only the info list is
     * new, filled by addAllInfos, and its Info elements are still shared.
     */
    @Override
    public MapObject clone() {
        MapObject newObject = new MapObject();

        newObject.setId(this.getId());
        // Passes the raw multiGeometry field, so a null stays null in the copy.
        newObject.setType(this.getType(),multiGeometry);
        newObject.setMapLayerType(this.getMapLayerType());
        newObject.setPolygon(this.polygon);
        // Copies the stored name, summary and description fields, not the getter results. The
        // getter blocks are copied further down, so the fallback behaviour carries over to the
        // copy.
        newObject.setName(this.name);
        newObject.setSummary(this.summary);
        newObject.setDescription(this.description);
        newObject.setHtmlDescription(this.getHtmlDescription());
        newObject.setStyle(this.getStyle());
        newObject.setSelectedStyle(this.getSelectedStyle());
        newObject.setVisitedStyle(this.getVisitedStyle());
        newObject.setStatusStyle(this.getStatusStyle());
        newObject.setIconFilename(this.getIconFilename());
        newObject.setSelectedIconFilename(this.getSelectedIconFilename());
        newObject.setIconUrl(this.getIconUrl());
        newObject.setIconBitmap(this.getIconBitmap());
        newObject.setUrl(this.getUrl());
        newObject.addAllInfos(this.infos);
        newObject.setLabel(this.label);
        newObject.setLabelStyle(this.getLabelStyle());
        newObject.setLinkTo(this.linkTo);
        newObject.setShowDistanceMarkers(this.isShowDistanceMarkers());
        newObject.setDistanceMarkerFillColor(this.getDistanceMarkerFillColor());
        newObject.setDistanceMarkerStrokeColor(this.getDistanceMarkerStrokeColor());
        newObject.setDistanceMarkerLabelTextColor(this.getDistanceMarkerLabelTextColor());
        newObject.setDistanceMarkerDistanceThreshold(this.getDistanceMarkerDistanceThreshold());
        newObject.setDistanceMarkerPadding(this.getDistanceMarkerPadding());
        newObject.setDistanceMarkerAllowOverlap(this.isDistanceMarkerAllowOverlap());
        newObject.setShowLabelMarkers(this.isShowLabelMarkers());
        newObject.setLabelMarkerBackgroundFileName(this.getLabelMarkerBackgroundFileName());
        newObject.setLabelMarkerLabelOriginOffset(this.getLabelMarkerLabelOriginOffset());
        newObject.setLabelMarkerLabelTextColor(this.getLabelMarkerLabelTextColor());
        newObject.setLabelMarkerLabelTextSize(this.getLabelMarkerLabelTextSize());
        newObject.setLabelMarkerDensityInMeters(this.getLabelMarkerDensityInMeters());
        newObject.setLabelMarkerUseShapeNameAsLabel(this.isLabelMarkerUseShapeNameAsLabel());
        newObject.setLabelMarkerPadding(this.getLabelMarkerPadding());
        newObject.setLabelMarkerAllowOverlap(this.isLabelMarkerAllowOverlap());
        newObject.setLabelMarkerSize(this.getLabelMarkerSize());
        newObject.setVisibleInSelector(this.isVisibleInSelector());
        newObject.setHideable(this.isHideable());
        // Runs before setChildren, so the copy has no children yet and this call walks none. The
        // shared child list keeps its current flags.
        newObject.setHidden(this.isHidden());
        newObject.setInteractive(this.isInteractive());
        newObject.setCanApplyStatusDefaultStyle(this.canApplyStatusDefaultStyle());
        newObject.setLocation(this.getLocation());
        newObject.setOrigin(this.getOrigin());
        newObject.setSize(this.getSize());
        newObject.setMinZoom(this.getMinZoom());
        newObject.setMaxZoom(this.getMaxZoom());
        newObject.setSvgPath(this.getSvgPath());
        // setSize has already run, so the list is assigned directly; setPathCommands would
        // convert the shared command list against size again.
        newObject.pathCommands = this.getPathCommands();
        newObject.setEncodedGeometry(this.getEncodedGeometry());
        newObject.setTabs(this.tabs);

        // The copy gets its own weak reference to the same parent, or none when this object never
        // had one. The parent's child list is not changed.
        WeakReference<MapObject> parentRef = this.parent;
        if (parentRef != null) {
            newObject.setParent(parentRef.get());
        }

        // The same child list instance is shared, and the children's parent references still point
        // wherever they pointed before.
        newObject.setChildren(this.children);
        newObject.setStatus(this.getStatus());
        newObject.setActionable(this.isActionable());
        newObject.setHighRes(this.isHighRes());
        newObject.setVisit(this.getVisit());
        newObject.setAccessCodes(this.getAccessCodes());
        newObject.setSharePhotoOverlay(this.getSharePhotoOverlay());
        newObject.setRecordedActivity(this.getRecordedActivity());
        newObject.setRoute(this.getRoute());
        newObject.setWaypoint(this.getWaypoint());
        newObject.setDraggable(this.isDraggable());
        newObject.setEditable(this.isEditable());
        newObject.setSuggestible(this.isSuggestible());
        // Passes the stored flag rather than isSubscribable, whose result also depends on type and
        // geometry.
        newObject.setSubscribable(this.subscribable);
        newObject.setUseStatusStyle(this.isUseStatusStyle());
        newObject.setZOrder(this.getZOrder());
        newObject.setBundleIds(this.getBundleIds());
        newObject.setMapIds(this.getMapIds());
        newObject.setObservation(this.getObservation());
        newObject.setChildrenSummary(this.getChildrenSummary());
        newObject.setCreationDate(this.getCreationDate());
        newObject.setCreatedBy(this.getCreatedBy());
        newObject.setCreatedByUserId(this.getCreatedByUserId());
        newObject.setModified(this.isModified());
        newObject.setEvoualaResourceId(this.getEvoualaResourceId());
        newObject.setEvoualaFeatureId(this.getEvoualaFeatureId());
        newObject.setEvoualaInfo(this.getEvoualaInfo());
        newObject.setToDelete(this.isToDelete());
        newObject.setPOIType(this.getPOIType());
        newObject.setReadyToReport(this.isReadyToReport());
        newObject.setGeometryLocations(this.getGeometryLocations());
        newObject.setVisibilityLevelByMapIds(this.getVisibilityLevelByMapIds());
        newObject.setAccentColor(this.getAccentColor());
        newObject.setQualifierLabel(this.getQualifierLabel());
        newObject.setPlaceInformation(this.getPlaceInformation());
        newObject.setTrailInformation(this.getTrailInformation());
        newObject.setAssociatedTilesetId(this.getAssociatedTilesetId());
        newObject.setDatasourceId(this.getDatasourceId());
        newObject.setSourceLayer(this.getSourceLayer());
        newObject.setOpacity(this.getOpacity());
        newObject.setVisibleInLayersPanel(this.isVisibleInLayersPanel());
        newObject.setLegendItems(this.getLegendItems());
        newObject.setPictograms(this.getPictograms());
        newObject.setSections(this.getSections());
        newObject.setDatasourceFilterPredicate(this.getDatasourceFilterPredicate());
        newObject.setStylePredicates(this.getStylePredicates());
        newObject.setSelectedStylePredicates(this.getSelectedStylePredicates());
        newObject.setStatusStylePredicates(this.getStatusStylePredicates());
        newObject.setAlwaysVisiblePredicate(this.getAlwaysVisiblePredicate());
        newObject.setSymbolStylePredicate(this.getSymbolStylePredicate());
        newObject.setProperties(this.getProperties());
        newObject.setReviewableState(this.getReviewableState());
        newObject.setReviewFormQualifier(this.getReviewFormQualifier());
        newObject.setChildrenHideable(this.isChildrenHideable());
        newObject.setChildrenReviewable(this.isChildrenReviewable());
        newObject.setFromEvoualaDatasourceId(this.getFromEvoualaDatasourceId());
        newObject.setForceAlwaysVisible(this.isForceAlwaysVisible());
        newObject.setPremium(this.isPremium());
        newObject.setIsMapboxStyle(this.isMapboxStyle());
        newObject.setAlignment(this.getAlignment());

        newObject.setNameGetter(this.getNameGetter());
        newObject.setLabelGetter(this.getLabelGetter());
        newObject.setSummaryGetter(this.getSummaryGetter());
        newObject.setDescriptionGetter(this.getDescriptionGetter());
        // linkToGetter has no public getter, so the field is read directly.
        newObject.setLinkToGetter(this.linkToGetter);

        newObject.setSuggestionComplementaryInfo(this.getSuggestionComplementaryInfo());
        newObject.setPictogramsMappings(this.getPictogramsMappings());

        return newObject;
    }

}
