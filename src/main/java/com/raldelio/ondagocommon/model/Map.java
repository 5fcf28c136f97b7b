/*
 * Holds everything one map needs to be shown and kept up to date: its geometry, zoom bounds,
 * projection, styles, map objects and datasources, tabs, status-service timing, and the look of
 * distance and label markers. Most members are plain accessors, but a few keep derived state in
 * step. Setting the projection drops the cached projection implementation, and
 * getProjectionImplementation rebuilds it on demand. setStyles and addStyle fill a style list and
 * an id-keyed lookup together so getStyle can answer by id. Object removal searches the top-level
 * objects first and can then descend into children. Equality and hashing depend on id alone.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.trailhub.MapTrailHubInfo;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two instances are equal whenever their ids match, whatever their other fields hold, so a
 * hash-based set keeps at most one map per id.
 */
public class Map {
	
	/**
	 * Sole input to equals and hashCode; changing it while the map sits in a hash-based set or as
	 * a map key leaves it filed under the old hash.
	 */
	private String id;

	private MultiValue<String> name;
	
	private MultiLangAndResValue<String> imageFilename;
	
	private Size size;
	
	// Default center when map initialized
	private Point defaultCenter;
	
	/**
	 * Set independently of defaultCenter; neither setter updates the other, so callers must keep
	 * the two consistent themselves.
	 */
	private Location defaultCenterLocation;
	
	/**
	 * The three zoom values are stored exactly as given; nothing in this class checks that minZoom
	 * <= initialZoom <= maxZoom.
	 */
	private float initialZoom;
	
	private float minZoom;
	
	private float maxZoom;
	
	/**
	 * Source of projectionImpl; assign it only through setProjection so the cached implementation
	 * is discarded along with the old projection.
	 */
	private MapProjection projection;

	// Lazily created from the projection, reset whenever the projection changes
	private MapProjectionImpl projectionImpl;
	
	/**
	 * Paired with stylesByIds by setStyles and addStyle; getStyles hands out this live list, so
	 * adding to it directly skips the id lookup.
	 */
	private List<MapStyle> styles;
	
	/**
	 * Id-keyed index over styles; a later style with the same id replaces the earlier entry here,
	 * while both stay in the list.
	 */
	private HashMap<String, MapStyle> stylesByIds;
	
	/**
	 * Null until the first getInfos, addInfo or addAllInfos call, which creates it.
	 */
	private List<Info> infos;
	
	// The initial scroll location when map is loaded.
	// It means that even if the map center is set to a specific point, 
	// the initial center of the map on display will be set at that specific point but with an offset.
	private Point initialContentOffset;

	// Default center of the map must be always set to the center of the user position when map is loaded
	private boolean initiallyCenteredOnUserPosition;
	
	private AudioPlaylist audioPlaylist;
	
	private SharePhoto sharePhoto;
	
	private String userPositionPointStyleId;
	
	private String userPositionPulseStyleId;
	
	private List<Datasource> datasources;
	
	/**
	 * Kept apart from datasources; no method here derives one list from the other.
	 */
	private List<Datasource> datasourcesForMapEngine;
	
	private List<Notification> notifications;
	
	/**
	 * Null until setObjects or addObject; addObject creates an empty IndexedList on first use.
	 */
	private IndexedList<MapObject> objects;
	
	/**
	 * Independent of objects: addObject and removeObject change only objects, never this list.
	 */
	private IndexedList<MapObject> objectsForMapEngine;
	
	private List<Tab> tabs;
	
	private Tab openMapOnTab;

	private MultiValue<String> creditsDocumentFileName; /* Nullable/optionnal. Used to open a PDF from the UI to show the credits related to the map */
	
	private Disclaimer disclaimer;
	
	/**
	 * Null unless set; no default sort method is applied in this class.
	 */
	private MapObjectSortMethod mapObjectSortMethod;
	
	private boolean openMapObjectListByDefault = false;
	
	private String nominatimServiceUrl;  // Nullable/Optionnal.
	
	// Display distance/duration
	private boolean showCalculatedDistance = true; // Default value: true
	
	// For trails
	private String noStatusPathDefaultStyleId;
	
	private boolean showTrailLabels; /* Non-nullable. Default value = false. */
	
	private int trailLabelMinimumDistanceInMeters; /* Nullable/optionnal. Default value = 0 */
	
	// Evouala related settings
	private List<EvoualaStatus> evoualaStatuses;
	
	private boolean statusAvailableOnMap;  // Do we display the status on the map or not?
	
	private boolean statusVisibleByDefault;  // Is the EvoualaStatus visible on the map when the map is displayed for the first time?
	
	private boolean statusHideable;  //  can the user hide the status?
	
	private String evoualaTrailsUpdateServiceUrl; /* Non-nullable. Used to fetch trails statuses. */
	
	private long evoualaTrailsUpdateServiceDelay; /* Non-nullable. Delay in milliseconds regarding the automatic update of the trails statuses */
	
	private int evoualaTrailsUpdateServiceNbRetries; /* Non-nullable. Number of retries to update the trails statuses. -1 means up to infinity */
	
	private double nbMetersOfTrailsAvailable;
	
	private List<EvoualaTypeMapping> evoualaTypeMappings;
	
	private List<MapEnumeration> trailDirections;

	private List<MapEnumeration> trailDifficulties;

	private List<MapEnumeration> trailTypes;

	private boolean usingLegacyOpeningMessages;	
	
	private String apiServerUrlForSubscription; // Nullable/Optional. URL of the api server to use for newsletters subscriptions

	private String backButtonLock;
	
	private String hamburgerMenuLock;
	
	private MapTrailHubInfo trailHubInfo; /* Nullable/optionnal. */	
	
	/**
	 * Text values are turned into constants through fromString.
	 */
	public enum MapObjectSortMethod {
		ALPHABETICALLY,
		DISTANCE,
		NO_SORT;
		
		/**
		 * All conversion, including how unknown or null names are treated, is done by
		 * EnumUtils.getEnumFromString with this enum's class.
		 */
		public static MapObjectSortMethod fromString(String name) {
			return EnumUtils.getEnumFromString(MapObjectSortMethod.class, name);
		}
	}
	
	private String thirdPartyORSMServiceUrl; /* Non-nullable. Used to fetch itineraries based on the ORSM project */

	private Color missingTileBackgroundColor; /* Non-nullable. Used in the map engines to display the default color of the background in case of missing tiles */
	
	private List<MapLayer> mapLayers; /* Nullable/optionnal. */
	
	private boolean allowFullZoomOut; /* Non-nullable. If set to true, allows full extent zoom out (Zoom <= 0 - Ex : whole earth) */
	
	private boolean showDistanceMarkers; /* Non-nullable. Default value: false. Specifies whether or not to show distance markers on the map so as to better assess distances between two points. */
	
	private Color distanceMarkerFillColor; /* Nullable/optionnal. */
	
	private Color distanceMarkerStrokeColor; /* Nullable/optionnal. */
	
	private Color distanceMarkerLabelTextColor; /* Nullable/optionnal. */
	
	/**
	 * Declared as a primitive, so an unset value reads as 0, not null; the same holds for the
	 * other numeric marker settings below.
	 */
	private int distanceMarkerDistanceThreshold; /* Nullable/optionnal. */
	
	private float distanceMarkerPadding; /* Nullable/optionnal. */
	
	private boolean distanceMarkerAllowOverlap; /* Non-nullable. Default value 'false' */
	
	private boolean showLabelMarkers; /* Non-nullable. Default value: false. Specifies whether or not to show label markers representing map object captions on the map */
	
	private MultiValue<String> labelMarkerBackgroundFileName; /* Nullable/optionnal. */
	
	private Point labelMarkerLabelOriginOffset; /* Nullable/optionnal. */
	
	private Color labelMarkerLabelTextColor; /* Nullable/optionnal. */
	
	private int labelMarkerLabelTextSize; /* Nullable/optionnal. */
	
	private int labelMarkerDensityInMeters; /* Nullable/optionnal. */
	
	private boolean labelMarkerUseShapeNameAsLabel; /* Non-nullable. Default value 'false' */
	
	private float labelMarkerPadding; /* Nullable/optionnal. */
	
	private boolean labelMarkerAllowOverlap; /* Non-nullable. Default value 'false' */
	
	private Size labelMarkerSize; /* Nullable/optionnal. */
	
	private JSONMap startupVideoOMB; /* Nullable/optionnal. JSON representation of a MultiLangAndResValue<String> to present the path(s) for a video to show at startup */
	
	/**
	 * Unlike evoualaTrailsUpdateServiceDelay, which the comments give in milliseconds, this delay
	 * and the two after it are in seconds.
	 */
	private long mapObjectStatusCacheExpirationDelay; /* Non-nullable. Time in seconds after which a status in cache becomes outdated */
	
	private long mapObjectStatusCacheNoWarningDelay; /* Non-nullable. Time in seconds after which a warning is not issued if the status of a mapObject is outdated */
	
	private long mapObjectStatusDoNotAskAgainDelay; /* Non-nullable. Time in seconds during which a "do not ask again" is valid (gets voided after this delay) */
	
	private int mapObjectStatusRequestNbRetries; /* Non-nullable. Number of retries to make regarding a map object when a status cannot be retrieved */
	
	/**
	 * Leaves every field at its declared or Java default: lists, maps and objects null,
	 * showCalculatedDistance true, other booleans false, numbers zero.
	 */
	public Map() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public MultiLangAndResValue<String> getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(MultiLangAndResValue<String> imageFilename) {
		this.imageFilename = imageFilename;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public Point getDefaultCenter() {
		return defaultCenter;
	}

	public void setDefaultCenter(Point defaultCenter) {
		this.defaultCenter = defaultCenter;
	}
	
	public Location getDefaultCenterLocation() {
		return defaultCenterLocation;
	}

	public void setDefaultCenterLocation(Location defaultCenterLocation) {
		this.defaultCenterLocation = defaultCenterLocation;
	}

	public float getInitialZoom() {
		return initialZoom;
	}

	public void setInitialZoom(float initialZoom) {
		this.initialZoom = initialZoom;
	}

	public float getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(float minZoom) {
		this.minZoom = minZoom;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public MapProjection getProjection() {
		return projection;
	}

	/**
	 * Clearing projectionImpl makes the next getProjectionImplementation call build from the new
	 * projection; without it the implementation of the old projection would keep being returned.
	 */
	public void setProjection(MapProjection projection) {
		this.projection = projection;
		this.projectionImpl = null;
	}
	
	/**
	 * Builds the implementation once through projection.createImplementation and caches it, so
	 * repeated calls return the same instance until setProjection or resetProjectionImplementation
	 * clears it.
	 */
	public MapProjectionImpl getProjectionImplementation() {
		if (this.projectionImpl == null) {
			// With no projection nothing is created or cached and null is returned; the check runs
			// again on every call until a projection is set.
			if (this.projection != null)
				this.projectionImpl = this.projection.createImplementation();
		}
		return this.projectionImpl;
	}
	
	/**
	 * Drops the cache but keeps projection, so the next getProjectionImplementation call creates a
	 * fresh implementation from the same projection.
	 */
	public void resetProjectionImplementation() {
		this.projectionImpl = null;
	}

	public List<MapStyle> getStyles() {
		return styles;
	}

	/**
	 * Stores the given list itself, not a copy, and rebuilds the id lookup from scratch, so
	 * entries added earlier through addStyle are dropped; the list must not be null because it is
	 * iterated.
	 */
	public void setStyles(List<MapStyle> styles) {
		this.styles = styles;
		
		this.stylesByIds = new HashMap<String, MapStyle>();
		// Each put overwrites an earlier entry with the same id, so the last duplicate wins:
		// styles A and B both with id "x" give getStyle("x") == B while getStyles() still holds
		// both.
		for (MapStyle style : styles) {
			this.stylesByIds.put(style.getId(), style);
		}
	}
	
	public void addStyle(MapStyle style) {
		// List and lookup are created together here; after setStyles both already exist, so the
		// new style is appended to the list the caller passed in.
		if (this.styles == null) {
			this.styles = new ArrayList<MapStyle>();
			
			this.stylesByIds = new HashMap<String, MapStyle>();
		}
		this.styles.add(style);
		this.stylesByIds.put(style.getId(), style);
	}
	
	/**
	 * Returns null both when no styles have been set and when the id is unknown; for a duplicated
	 * id it returns the style added last.
	 */
	public MapStyle getStyle(String styleId) {
		if (stylesByIds != null)
			return stylesByIds.get(styleId);
		else
			return null;
	}

	/**
	 * Goes through getInfos so the list exists before adding; the argument must not be null, since
	 * ArrayList.addAll rejects null.
	 */
	public void addAllInfos(List<Info> infos) {
		this.getInfos().addAll(infos);
	}
	
	/**
	 * Creates and stores an empty list on first call, so it never returns null; adding to the
	 * returned list changes this map's infos directly.
	 */
	public List<Info> getInfos() {
		if (this.infos == null)
			this.infos = new ArrayList<Info>();
		
		return this.infos;
	}
	
	public void addInfo(Info info) {
		this.getInfos().add(info);
	}

	public boolean isInitiallyCenteredOnUserPosition() {
		return initiallyCenteredOnUserPosition;
	}

	public void setInitiallyCenteredOnUserPosition(
			boolean initiallyCenteredOnUserPosition) {
		this.initiallyCenteredOnUserPosition = initiallyCenteredOnUserPosition;
	}

	public Point getInitialContentOffset() {
		return initialContentOffset;
	}

	public void setInitialContentOffset(Point initialContentOffset) {
		this.initialContentOffset = initialContentOffset;
	}

	public AudioPlaylist getAudioPlaylist() {
		return audioPlaylist;
	}

	public void setAudioPlaylist(AudioPlaylist audioPlaylist) {
		this.audioPlaylist = audioPlaylist;
	}
	
	public SharePhoto getSharePhoto() {
		return sharePhoto;
	}

	public void setSharePhoto(SharePhoto sharePhoto) {
		this.sharePhoto = sharePhoto;
	}

	public String getUserPositionPointStyleId() {
		return userPositionPointStyleId;
	}

	public void setUserPositionPointStyleId(String userPositionPointStyleId) {
		this.userPositionPointStyleId = userPositionPointStyleId;
	}

	public String getUserPositionPulseStyleId() {
		return userPositionPulseStyleId;
	}

	public void setUserPositionPulseStyleId(String userPositionPulseStyleId) {
		this.userPositionPulseStyleId = userPositionPulseStyleId;
	}

	public IndexedList<MapObject> getObjects() {
		return objects;
	}
	
	/**
	 * Scans only the top-level objects, not their children, and returns a new list in iteration
	 * order; objects must already be set.
	 */
	public List<MapObject> getMapObjectsLinkedToDatasource(String datasourceId) {
		List<MapObject> l = new ArrayList<>();
		// A null datasourceId matches objects without a datasource id; otherwise ids are compared
		// with equals. Example: objects with ids d1, null, d1 return the first and third for "d1"
		// and only the second for null.
		for (MapObject mo : objects)
			if ((mo.getDatasourceId() == null && datasourceId == null) || (mo.getDatasourceId() != null && mo.getDatasourceId().equals(datasourceId)))
				l.add(mo);

		return l;
	}
	
	/**
	 * Stores the given list as is; objectsForMapEngine is not touched.
	 */
	public void setObjects(IndexedList<MapObject> objects) {
		this.objects = objects;
	}

	/**
	 * Creating the list lazily lets a map be built object by object without a prior setObjects
	 * call.
	 */
	public void addObject(MapObject mapObject) {
		if (objects == null)
			objects = new IndexedList<MapObject>();
		objects.add(mapObject);
	}
	
	/**
	 * Does nothing when no objects exist; otherwise removes at most one object with the given id,
	 * and callers cannot tell whether anything was found.
	 */
	public void removeObject(String mapObjectId, boolean removeZIndex) {
		if (objects == null)
			return;
		
		if (objects != null)
			internalRemoveObject(mapObjectId, objects, removeZIndex);
	}
	
	// Removes the first object with the given id; when the flag is set, also searches the children recursively
	private boolean internalRemoveObject(String mapObjectId, List<MapObject> list, boolean removeZIndex) {
		// The first pass looks only at this level, so a match here wins over any deeper object
		// with the same id.
		MapObject objectToRemove = null;
		for (MapObject object : list) {
			// mapObjectId is the receiver of equals, so it must be non-null whenever the list has
			// elements; an object whose id is null simply never matches.
			if (mapObjectId.equals(object.getId())) {
				objectToRemove = object;
				break;
			}
		}
		
		if (objectToRemove != null) {
			// Removing after the loop, not inside it, avoids changing the list while the for-each
			// is iterating it, which would throw ConcurrentModificationException.
			list.remove(objectToRemove);
			return true;
		}
		else if (removeZIndex) {
			for (MapObject object : list) {
				// Objects without children are skipped; the first child list where a removal
				// succeeds stops the search, so one call removes at most one object.
				if (object.getChildren() != null) {
					if (internalRemoveObject(mapObjectId, object.getChildren(), removeZIndex))
						return true;
				}
			}
		}
		return false;
	}

	public IndexedList<MapObject> getObjectsForMapEngine() {
		return objectsForMapEngine;
	}

	public void setObjectsForMapEngine(IndexedList<MapObject> objectsForMapEngine) {
		this.objectsForMapEngine = objectsForMapEngine;
	}

	public List<Tab> getTabs() {
		return tabs;
	}

	public void setTabs(List<Tab> tabs) {
		this.tabs = tabs;
	}

	public Tab getOpenMapOnTab() {
		return openMapOnTab;
	}

	public void setOpenMapOnTab(Tab openMapOnTab) {
		this.openMapOnTab = openMapOnTab;
	}

	public MultiValue<String> getCreditsDocumentFileName() {
		return creditsDocumentFileName;
	}

	public void setCreditsDocumentFileName(MultiValue<String> creditsDocumentFileName) {
		this.creditsDocumentFileName = creditsDocumentFileName;
	}

	public boolean isShowCalculatedDistance() {
		return showCalculatedDistance;
	}

	public void setShowCalculatedDistance(boolean showCalculatedDistance) {
		this.showCalculatedDistance = showCalculatedDistance;
	}

	public MapTrailHubInfo getTrailHubInfo() {
		return trailHubInfo;
	}

	public void setTrailHubInfo(MapTrailHubInfo mapTrailHubInfo) {
		this.trailHubInfo = mapTrailHubInfo;
	}

	public MapObjectSortMethod getMapObjectSortMethod() {
		return mapObjectSortMethod;
	}

	public void setMapObjectSortMethod(MapObjectSortMethod mapObjectSortMethod) {
		this.mapObjectSortMethod = mapObjectSortMethod;
	}

	public boolean isOpenMapObjectListByDefault() {
		return openMapObjectListByDefault;
	}

	public void setOpenMapObjectListByDefault(boolean openMapObjectListByDefault) {
		this.openMapObjectListByDefault = openMapObjectListByDefault;
	}

	public Disclaimer getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(Disclaimer disclaimer) {
		this.disclaimer = disclaimer;
	}

	public List<EvoualaStatus> getEvoualaStatuses() {
		return evoualaStatuses;
	}

	public void setEvoualaStatuses(List<EvoualaStatus> evoualaStatuses) {
		this.evoualaStatuses = evoualaStatuses;
	}

	public List<MapLayer> getMapLayers() {
		return mapLayers;
	}

	public void setMapLayers(List<MapLayer> mapLayers) {
		this.mapLayers = mapLayers;
	}

	public boolean isAllowFullZoomOut() {
		return allowFullZoomOut;
	}

	public void setAllowFullZoomOut(boolean allowFullZoomOut) {
		this.allowFullZoomOut = allowFullZoomOut;
	}

	public Color getMissingTileBackgroundColor() {
		return missingTileBackgroundColor;
	}

	public void setMissingTileBackgroundColor(Color missingTileBackgroundColor) {
		this.missingTileBackgroundColor = missingTileBackgroundColor;
	}

	public String getThirdPartyORSMServiceUrl() {
		return thirdPartyORSMServiceUrl;
	}

	public void setThirdPartyORSMServiceUrl(String thirdPartyORSMServiceUrl) {
		this.thirdPartyORSMServiceUrl = thirdPartyORSMServiceUrl;
	}

	public String getNominatimServiceUrl() {
		return nominatimServiceUrl;
	}

	public void setNominatimServiceUrl(String nominatimServiceUrl) {
		this.nominatimServiceUrl = nominatimServiceUrl;
	}

	public String getNoStatusPathDefaultStyleId() {
		return noStatusPathDefaultStyleId;
	}

	public void setNoStatusPathDefaultStyleId(String noStatusPathDefaultStyleId) {
		this.noStatusPathDefaultStyleId = noStatusPathDefaultStyleId;
	}

	public boolean isShowTrailLabels() {
		return showTrailLabels;
	}

	public void setShowTrailLabels(boolean showTrailLabels) {
		this.showTrailLabels = showTrailLabels;
	}

	public int getTrailLabelMinimumDistanceInMeters() {
		return trailLabelMinimumDistanceInMeters;
	}

	public void setTrailLabelMinimumDistanceInMeters(
			int trailLabelMinimumDistanceInMeters) {
		this.trailLabelMinimumDistanceInMeters = trailLabelMinimumDistanceInMeters;
	}

	public boolean isStatusAvailableOnMap() {
		return statusAvailableOnMap;
	}

	public void setStatusAvailableOnMap(boolean statusAvailableOnMap) {
		this.statusAvailableOnMap = statusAvailableOnMap;
	}

	public boolean isStatusVisibleByDefault() {
		return statusVisibleByDefault;
	}

	public void setStatusVisibleByDefault(boolean statusVisibleByDefault) {
		this.statusVisibleByDefault = statusVisibleByDefault;
	}

	public boolean isStatusHideable() {
		return statusHideable;
	}

	public void setStatusHideable(boolean statusHideable) {
		this.statusHideable = statusHideable;
	}

	public double getNbMetersOfTrailsAvailable() {
		return nbMetersOfTrailsAvailable;
	}

	public void setNbMetersOfTrailsAvailable(double nbMetersOfTrailsAvailable) {
		this.nbMetersOfTrailsAvailable = nbMetersOfTrailsAvailable;
	}

	public List<EvoualaTypeMapping> getEvoualaTypeMappings() {
		return evoualaTypeMappings;
	}

	public void setEvoualaTypeMappings(List<EvoualaTypeMapping> evoualaTypeMappings) {
		this.evoualaTypeMappings = evoualaTypeMappings;
	}

	public String getEvoualaTrailsUpdateServiceUrl() {
		return evoualaTrailsUpdateServiceUrl;
	}

	public void setEvoualaTrailsUpdateServiceUrl(
			String evoualaTrailsUpdateServiceUrl) {
		this.evoualaTrailsUpdateServiceUrl = evoualaTrailsUpdateServiceUrl;
	}

	public long getEvoualaTrailsUpdateServiceDelay() {
		return evoualaTrailsUpdateServiceDelay;
	}

	public void setEvoualaTrailsUpdateServiceDelay(
			long evoualaTrailsUpdateServiceDelay) {
		this.evoualaTrailsUpdateServiceDelay = evoualaTrailsUpdateServiceDelay;
	}

	public int getEvoualaTrailsUpdateServiceNbRetries() {
		return evoualaTrailsUpdateServiceNbRetries;
	}

	public void setEvoualaTrailsUpdateServiceNbRetries(
			int evoualaTrailsUpdateServiceNbRetries) {
		this.evoualaTrailsUpdateServiceNbRetries = evoualaTrailsUpdateServiceNbRetries;
	}

	public int getMapObjectStatusRequestNbRetries() {
		return mapObjectStatusRequestNbRetries;
	}

	public void setMapObjectStatusRequestNbRetries(
			int mapObjectStatusRequestNbRetries) {
		this.mapObjectStatusRequestNbRetries = mapObjectStatusRequestNbRetries;
	}

	public long getMapObjectStatusCacheExpirationDelay() {
		return mapObjectStatusCacheExpirationDelay;
	}

	public void setMapObjectStatusCacheExpirationDelay(
			long mapObjectStatusCacheExpirationDelay) {
		this.mapObjectStatusCacheExpirationDelay = mapObjectStatusCacheExpirationDelay;
	}

	public long getMapObjectStatusCacheNoWarningDelay() {
		return mapObjectStatusCacheNoWarningDelay;
	}

	public void setMapObjectStatusCacheNoWarningDelay(
			long mapObjectStatusCacheNoWarningDelay) {
		this.mapObjectStatusCacheNoWarningDelay = mapObjectStatusCacheNoWarningDelay;
	}

	public long getMapObjectStatusDoNotAskAgainDelay() {
		return mapObjectStatusDoNotAskAgainDelay;
	}

	public void setMapObjectStatusDoNotAskAgainDelay(
			long mapObjectStatusDoNotAskAgainDelay) {
		this.mapObjectStatusDoNotAskAgainDelay = mapObjectStatusDoNotAskAgainDelay;
	}

	public List<Datasource> getDatasources() {
		return datasources;
	}

	public void setDatasources(List<Datasource> datasources) {
		this.datasources = datasources;
	}

	public List<Datasource> getDatasourcesForMapEngine() {
		return datasourcesForMapEngine;
	}

	public void setDatasourcesForMapEngine(List<Datasource> datasourcesForMapEngine) {
		this.datasourcesForMapEngine = datasourcesForMapEngine;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public boolean isShowDistanceMarkers() {
		return showDistanceMarkers;
	}

	public void setShowDistanceMarkers(boolean showDistanceMarkers) {
		this.showDistanceMarkers = showDistanceMarkers;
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

	public void setShowLabelMarkers(boolean showLabelMarkers) {
		this.showLabelMarkers = showLabelMarkers;
	}

	public MultiValue<String> getLabelMarkerBackgroundFileName() {
		return labelMarkerBackgroundFileName;
	}

	public void setLabelMarkerBackgroundFileName(
			MultiValue<String> labelMarkerBackgroundFileName) {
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

	public void setLabelMarkerUseShapeNameAsLabel(
			boolean labelMarkerUseShapeNameAsLabel) {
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

	public JSONMap getStartupVideoOMB() {
		return startupVideoOMB;
	}

	public void setStartupVideoOMB(JSONMap startupVideoOMB) {
		this.startupVideoOMB = startupVideoOMB;
	}

	public List<MapEnumeration> getTrailDirections() {
		return trailDirections;
	}

	public void setTrailDirections(List<MapEnumeration> trailDirections) {
		this.trailDirections = trailDirections;
	}

	public List<MapEnumeration> getTrailDifficulties() {
		return trailDifficulties;
	}

	public void setTrailDifficulties(List<MapEnumeration> trailDifficulties) {
		this.trailDifficulties = trailDifficulties;
	}

	public List<MapEnumeration> getTrailTypes() {
		return trailTypes;
	}

	public void setTrailTypes(List<MapEnumeration> trailTypes) {
		this.trailTypes = trailTypes;
	}

	public boolean isUsingLegacyOpeningMessages() {
		return usingLegacyOpeningMessages;
	}

	public void setUsingLegacyOpeningMessages(boolean usingLegacyOpeningMessages) {
		this.usingLegacyOpeningMessages = usingLegacyOpeningMessages;
	}

	public String getAPIServerUrlForSubscription() {
		return apiServerUrlForSubscription;
	}

	public void setAPIServerUrlForSubscription(String apiServerUrlForSubscription) {
		this.apiServerUrlForSubscription = apiServerUrlForSubscription;
	}

	public String getBackButtonLock() {
		return backButtonLock;
	}

	public void setBackButtonLock(String backButtonLock) {
		this.backButtonLock = backButtonLock;
	}
	
	public String getHamburgerMenuLock() {
		return hamburgerMenuLock;
	}

	public void setHamburgerMenuLock(String hamburgerMenuLock) {
		this.hamburgerMenuLock = hamburgerMenuLock;
	}

	/**
	 * Uses only id, matching equals; a map with a null id hashes to 31 * 1 + 0 = 31, the same for
	 * every map without an id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Requires an exact class match, so an instance of a subclass never equals a Map even with the
	 * same id; two maps whose ids are both null are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Map other = (Map) obj;
		// Null-safe comparison of ids: null equals only null, otherwise String.equals decides.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
