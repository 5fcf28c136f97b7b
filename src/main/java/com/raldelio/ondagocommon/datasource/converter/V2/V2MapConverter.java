/*
 * Turns a parsed map JSON object into a Map model, and patches an existing Map from a later JSON
 * object. convert reads top-level settings, then hands sub-objects and lists to per-type
 * converters built once in the constructor. It also derives data from what it has already built:
 * status and legend layers from statuses and styles, tileset links from object names, a split of
 * vector-tile datasources and their objects, and z-order numbers. merge reuses the same converters
 * and matches incoming styles, objects, notifications and tabs by id, merging or replacing known
 * items and converting new ones. Both sync notifications with the notification manager when one is
 * supplied, and prefix bundle-relative file names with the bundle installation path.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.application.map.layer.MapLayerResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105AudioPlaylistConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105NotificationConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105SharePhotoConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110InfoConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapObjectConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapProjectionConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapStyleConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapTrailHubInfoConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.EvoualaStatusMapping;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapEnumeration;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.model.MapLegend;
import com.raldelio.ondagocommon.model.MapLegendItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Instance state is the bundle id, installation path and bundle name given at construction; the
 * sub-converters are configured with them, so one instance serves one map bundle.
 */
public class V2MapConverter extends MapConverter {

	/**
	 * Keys inside the userPosition object; their values are stored on the map as style ids for the
	 * user point and its pulse.
	 */
	public static final String FIELD_USER_POSITION = "userPosition";
	public static final String FIELD_USER_POSITION_POINT_STYLE = "pointStyle";
	public static final String FIELD_USER_POSITION_PULSE_STYLE = "pulseStyle";
	/**
	 * Fallback for statusVisibleByDefault when the JSON omits it; it decides whether the first
	 * status layer starts visible.
	 */
	public static final boolean DEFAULT_STATUS_VISIBILITY = true;

	/**
	 * Sub-converters are created once in the constructor and reused by every convert and merge
	 * call; several take the installation path so they can resolve bundle file names.
	 */
	private final V110MapProjectionConverter mapProjectionConverter;
	private final V110MapStyleConverter mapStyleConverter;
	private final V110MapObjectConverter mapObjectConverter;
	private final V105NotificationConverter notificationConverter;
	private final V105AudioPlaylistConverter audioPlaylistConverter;
	private final V105SharePhotoConverter sharePhotoConverter;
	private final V110InfoConverter infoConverter;
	private final V101TabConverter tabConverter;
	private final V110MapTrailHubInfoConverter trailHubInfoConverter;
	/**
	 * May be null; convert and merge then skip all notification loading, saving, updating and
	 * deleting.
	 */
	private final NewNotificationManager notificationManager;
	/**
	 * Bundle identity passed to the notification and map object converters' setup calls and to the
	 * notification manager.
	 */
	private String mapBundleId;
	/**
	 * Prefix for bundle-relative file names: map images, credits documents, startup videos and
	 * label marker backgrounds.
	 */
	private String mapBundleInstallationPath;
	private MultiValue<String> mapBundleName;
	private final V2DisclaimerConverter disclaimerConverter;
	private final V2EvoualaStatusConverter evoualaStatusConverter;
	private final V2MapLegendConverter legendConverter;
	private final V2EvoualaTypeMappingConverter evoualaTypeStyleMappingConverter;
	private final V2DatasourceConverter datasourceConverter;
	private final V2MapEnumerationConverter enumerationConverter;

	/**
	 * Top-level keys of the map JSON; convert reads most of them, while merge reads only a subset.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_UID = "uid";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_BACK_BUTTON_LOCK = "backButtonLock";
	public static final String FIELD_HAMBURGER_MENU_LOCK = "hamburgerMenuLock";
	public static final String FIELD_PROJECTION = "projection";
	public static final String FIELD_STYLES = "styles";
	public static final String FIELD_OBJECTS = "objects";
	public static final String FIELD_ALLOW_FULL_ZOOM_OUT = "allowFullZoomOut";
	public static final String FIELD_INITIALLY_CENTERED_ON_USER_POSITION = "initiallyCenteredOnUserPosition";
	public static final String FIELD_INITIAL_CONTENT_OFFSET = "initialContentOffset";
	public static final String FIELD_DISCLAIMER = "disclaimer";
	public static final String FIELD_EVOUALA_STATUSES = "evoualaStatuses";
	public static final String FIELD_EVOUALA_STATUS_MAPPING = "evoualaStatusMapping";
	public static final String FIELD_EVOUALA_MAP_OBJECT_STATUS_SERVICE_URL = "evoualaMapObjectStatusServiceUrl";
	public static final String FIELD_LEGENDS = "legends";
	public static final String FIELD_EVOUALA_TYPE_MAPPINGS = "evoualaTypeMappings";
	public static final String FIELD_EVOUALA_TYPE_STYLE_MAPPING = "evoualaTypeStyleMapping";
	public static final String FIELD_DATASOURCES = "datasources";
	public static final String FIELD_AUDIO_PLAYLIST = "audioPlaylist";
	public static final String FIELD_SHARE_PHOTO = "sharePhoto";
	public static final String FIELD_MISSING_TILE_BACKGROUND_COLOR = "missingTileBackgroundColor";
	public static final String FIELD_INITIAL_ZOOM = "initialZoom";
	public static final String FIELD_MIN_ZOOM = "minZoom";
	public static final String FIELD_MAX_ZOOM = "maxZoom";
	public static final String FIELD_DEFAULT_CENTER = "defaultCenter";
	public static final String FIELD_SHOW_CALCULATED_DISTANCE = "showCalculatedDistance";
	public static final String FIELD_CREDITS_DOCUMENT_FILE_NAME_ID = "creditsDocumentFileName";
	public static final String FIELD_INFOS = "infos";
	public static final String FIELD_NOTIFICATIONS = "notifications";
	public static final String FIELD_EVOUALA_TRAILS_UPDATE_SERVICE_DELAY = "evoualaTrailsUpdateServiceDelay";
	public static final String FIELD_EVOUALA_TRAILS_UPDATE_SERVICE = "evoualaTrailsUpdateService";
	public static final String FIELD_NO_STATUS_PATH_DEFAULT_STYLE_ID = "noStatusPathDefaultStyleId";
	public static final String FIELD_NOMINATIM_SERVICE_URL = "nominatimServiceUrl";
	public static final String FIELD_THIRD_PARTY_OSRM_SERVICE_URL = "thirdPartyOSRMServiceUrl";
	public static final String FIELD_SHOW_TRAIL_LABELS = "showTrailLabels";
	public static final String FIELD_TRAIL_LABEL_MINIMUM_DISTANCE = "trailLabelMinimumDistanceInMeters";
	public static final String FIELD_OPEN_MAP_OBJECT_LIST_BY_DEFAULT = "openMapObjectListByDefault";
	public static final String FIELD_DISTANCE_MARKER_STROKE_COLOR = "distanceMarkerStrokeColor";
	public static final String FIELD_DISTANCE_MARKER_FILL_COLOR = "distanceMarkerFillColor";
	public static final String FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR = "distanceMarkerLabelTextColor";
	public static final String FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD = "distanceMarkerDistanceThreshold";
	public static final String FIELD_DISTANCE_MARKER_PADDING = "distanceMarkerPadding";
	public static final String FIELD_DISTANCE_MARKER_ALLOW_OVERLAP = "distanceMarkerAllowOverlap";
	public static final String FIELD_SHOW_DISTANE_MARKERS = "showDistanceMarkers";
	public static final String FIELD_SHOW_LABEL_MARKERS = "showLabelMarkers";
	public static final String FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME = "labelMarkerBackgroundFileName";
	public static final String FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET = "labelMarkerOriginOffset";
	public static final String FIELD_LABEL_MARKER_LABEL_TEXT_COLOR = "labelMarkerLabelTextColor";
	public static final String FIELD_LABEL_MARKER_LABEL_TEXT_SIZE = "labelMarkerLabelTextSize";
	public static final String FIELD_LABEL_MARKER_DENSITY_IN_METERS = "labelMarkerDensityInMeters";
	public static final String FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL = "labelMarkerUseShapeNameAsLabel";
	public static final String FIELD_LABEL_MARKER_SIZE = "labelMarkerSize";
	public static final String FIELD_LABEL_MARKER_PADDING = "labelMarkerPadding";
	public static final String FIELD_LABEL_MARKER_ALLOW_OVERLAP = "labelMarkerAllowOverlap";
	public static final String FIELD_MAP_OBJECT_STATUS_CACHE_EXPIRATION_DELAY = "mapObjectStatusCacheExpirationDelay";
	public static final String FIELD_MAP_OBJECT_STATUS_CACHE_NO_WARNING_DELAY = "mapObjectStatusCacheNoWarningDelay";
	public static final String FIELD_MAP_OBJECT_STATUS_DO_NOT_ASK_AGAIN_DELAY = "mapObjectStatusDoNotAskAgainDelay";
	public static final String FIELD_MAP_OBJECT_STATUS_REQUEST_NB_RETRIES = "mapObjectStatusRequestNbRetries";
	public static final String FIELD_EVOUALA_TRAILS_UPDATE_NB_RETRIES = "evoualaTrailsUpdateServiceNbRetries";
	public static final String FIELD_OPEN_MAP_ON_TAB_ID = "openMapOnTabId";
	public static final String FIELD_TABS = "tabs";
	public static final String FIELD_TRAILHUB = "trailHub";
	public static final String FIELD_MAP_OBJECT_SORT_METHOD = "mapObjectSortMethod";
	public static final String FIELD_ENUMERATIONS_TRAIL_DIRECTIONS = "trailDirections";
	public static final String FIELD_ENUMERATIONS_TRAIL_DIFFICULTIES = "trailDifficulties";
	public static final String FIELD_ENUMERATIONS_TRAIL_TYPES = "trailTypes";
	public static final String FIELD_API_SERVER_URL_FOR_SUBSCRIPTION = "apiServerUrlForSubscription";
	public static final String FIELD_ENUMERATIONS = "enumerations";
	public static final String FIELD_PICTOGRAMS = "pictograms";
	public static final String FIELD_STARTUP_VIDEO_OMB = "startupVideo";
	public static final String FIELD_STATUS_VISIBLE_BY_DEFAULT = "statusVisibleByDefault";
	public static final String FIELD_STATUS_HIDEABLE = "statusHideable";


	/**
	 * Every sub-converter is built here from the bundle path and the shared services, so the path
	 * is fixed for the instance's lifetime; the notification manager is only stored, and a null
	 * one disables notification handling later.
	 */
	public V2MapConverter(String mapBundleId, String mapBundleInstallationPath, MultiValue<String> mapBundleName, NumberFactory numberFactory, NewNotificationManager notificationManager, ApplicationConfiguration configuration, MapObjectService mapObjectService, GenericBitmapFactory bitmapFactory, AsyncManager asyncManager) {
		super();
		this.mapBundleId = mapBundleId;
		this.mapBundleInstallationPath = mapBundleInstallationPath;
		this.mapBundleName = mapBundleName;
		this.mapProjectionConverter = new V110MapProjectionConverter();
		this.mapStyleConverter = new V110MapStyleConverter(mapBundleInstallationPath, bitmapFactory);
		this.mapObjectConverter = new V110MapObjectConverter(mapBundleInstallationPath, numberFactory, notificationManager, configuration, mapObjectService, bitmapFactory, asyncManager);
		this.notificationConverter = new V105NotificationConverter(configuration);
		this.audioPlaylistConverter = new V105AudioPlaylistConverter(mapBundleInstallationPath);
		this.sharePhotoConverter = new V105SharePhotoConverter(mapBundleInstallationPath);
 		this.infoConverter = new V110InfoConverter();
		this.tabConverter = new V101TabConverter(mapBundleInstallationPath);
		this.trailHubInfoConverter = new V110MapTrailHubInfoConverter();
		this.disclaimerConverter = new V2DisclaimerConverter(mapBundleInstallationPath);
		this.evoualaStatusConverter = new V2EvoualaStatusConverter();
		this.legendConverter = new V2MapLegendConverter();
		this.evoualaTypeStyleMappingConverter = new V2EvoualaTypeMappingConverter();
		this.datasourceConverter = new V2DatasourceConverter();
		this.enumerationConverter = new V2MapEnumerationConverter();
		this.notificationManager = notificationManager;
	}

	/**
	 * Builds a new Map in a fixed order in which later blocks read earlier results: status layers
	 * look up styles, tileset links and the datasource split work on converted objects, and z
	 * order runs last. Blocks cannot be reordered freely. Missing keys either fall back to a
	 * default or leave the setter uncalled.
	 */
	@Override
	public Map convert(JSONMap jsonMap) {
		Map map = new Map();
		// The id prefers uid, then id, then null; it must be set here because the notification and
		// object steps below key stored data on map.getId().
		map.setId(getString(jsonMap, FIELD_UID, getString(jsonMap, FIELD_ID, null)));
		map.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
		// Zoom defaults when the keys are absent: initial 1, min -1, max 2.
		map.setInitialZoom(getNumber(jsonMap, FIELD_INITIAL_ZOOM, 1f).floatValue());
		map.setMinZoom(getNumber(jsonMap, FIELD_MIN_ZOOM, -1f).floatValue());
		map.setMaxZoom(getNumber(jsonMap, FIELD_MAX_ZOOM, 2f).floatValue());
		// The same defaultCenter key is read twice, once as a point and once as a location.
		map.setDefaultCenter(getPoint(jsonMap, FIELD_DEFAULT_CENTER, null));
		map.setDefaultCenterLocation(getLocation(jsonMap, FIELD_DEFAULT_CENTER, null));
		map.setShowCalculatedDistance(getBoolean(jsonMap, FIELD_SHOW_CALCULATED_DISTANCE, true));
		map.setAPIServerUrlForSubscription(getString(jsonMap, FIELD_API_SERVER_URL_FOR_SUBSCRIPTION, null));

		// locks
		map.setBackButtonLock(getString(jsonMap, FIELD_BACK_BUTTON_LOCK, null));
		map.setHamburgerMenuLock(getString(jsonMap, FIELD_HAMBURGER_MENU_LOCK, null));

		// The sort method is only set when the key is present; otherwise the Map keeps whatever
		// value it already holds.
		String sortMethod = getString(jsonMap, FIELD_MAP_OBJECT_SORT_METHOD, null);
		if (sortMethod != null) {
			map.setMapObjectSortMethod(Map.MapObjectSortMethod.fromString(sortMethod));
		}

		// projection
		JSONMap projectionMap = jsonMap.getMap(FIELD_PROJECTION);
		// Besides the projection, this block reads the map image file name, made absolute later by
		// transformToAbsolutePathImageFileName, and the map dimensions from mapDimension.
		if (projectionMap != null) {
			map.setProjection(mapProjectionConverter.convert(projectionMap));
			map.setImageFilename(getStringMultiLangAndResValue(projectionMap, "imageFileName", null));
			map.setSize(getSize(projectionMap, "mapDimension", null));
		}

		// styles
		List<MapStyle> mapStyles = convertStyles(jsonMap);
		map.setStyles(mapStyles);

		//enumerations
		JSONMap enumerationsMap = jsonMap.getMap(FIELD_ENUMERATIONS);
		// Each of the three lists is optional; a missing list leaves its setter uncalled, so the
		// blocks below can supply directions and difficulties. Trail types have no fallback below.
		if (enumerationsMap != null) {
			JSONList trailDirectionsList = enumerationsMap.getList(FIELD_ENUMERATIONS_TRAIL_DIRECTIONS);
			if (trailDirectionsList != null) {
				map.setTrailDirections(enumerationConverter.convert(trailDirectionsList));
			}
			JSONList trailDifficultiesList = enumerationsMap.getList(FIELD_ENUMERATIONS_TRAIL_DIFFICULTIES);
			if (trailDifficultiesList != null) {
				map.setTrailDifficulties(enumerationConverter.convert(trailDifficultiesList));
			}
			JSONList trailTypesList = enumerationsMap.getList(FIELD_ENUMERATIONS_TRAIL_TYPES);
			if (trailTypesList != null) {
				map.setTrailTypes(enumerationConverter.convert(trailTypesList));
			}
		}

		// since those fields are not in the map JSONObject, we define default values
		if (map.getTrailDirections() == null) {
			// Default trail directions use codes 0 to 3, each with English and French labels; code
			// 0 is the not-available entry.
			map.setTrailDirections(ArrayUtils.newList(
					new MapEnumeration("0", new MultiValue<String>(new SimpleJSONMap("en", "Not available", "fr", "Non disponible"))),
					new MapEnumeration("1", new MultiValue<String>(new SimpleJSONMap("en", "One way", "fr", "Sens unique"))),
					new MapEnumeration("2", new MultiValue<String>(new SimpleJSONMap("en", "Out and back", "fr", "Aller-retour"))),
					new MapEnumeration("3", new MultiValue<String>(new SimpleJSONMap("en", "Loop", "fr", "Boucle")))
					));
		}
		if (map.getTrailDifficulties() == null) {
			// Default difficulties use codes 0 to 6 in the same form, again with 0 as the
			// not-available entry.
			map.setTrailDifficulties(ArrayUtils.newList(
					new MapEnumeration("0", new MultiValue<String>(new SimpleJSONMap("en", "Not available", "fr", "Non disponible"))),
					new MapEnumeration("1", new MultiValue<String>(new SimpleJSONMap("en", "Very easy", "fr", "Très facile"))),
					new MapEnumeration("2", new MultiValue<String>(new SimpleJSONMap("en", "Easy", "fr", "Facile"))),
					new MapEnumeration("3", new MultiValue<String>(new SimpleJSONMap("en", "Medium", "fr", "Moyen"))),
					new MapEnumeration("4", new MultiValue<String>(new SimpleJSONMap("en", "Hard", "fr", "Difficile"))),
					new MapEnumeration("5", new MultiValue<String>(new SimpleJSONMap("en", "Very hard", "fr", "Très difficile"))),
					new MapEnumeration("6", new MultiValue<String>(new SimpleJSONMap("en", "Expert", "fr", "Expert")))
					));
		}

		// Notification handling only runs when a manager was supplied. A map JSON without a
		// notification list deletes the notifications stored for this bundle and map id. It runs
		// before the objects are converted, which save their own notifications for this map.
		if (notificationManager != null) {
			// notifications
			JSONList notificationsList = jsonMap.getList(FIELD_NOTIFICATIONS);
			if (notificationsList != null) {
				// setup binds the converter to this bundle and map id before converting, so
				// map.getId() must already be resolved.
				notificationConverter.setup(this.mapBundleId, map.getId(), null, null, null, this.mapBundleName);
				List<Notification> notifications = notificationConverter.convert(notificationsList);
				map.setNotifications(notifications);
				// The converted list is both kept on the map and handed to the manager for this
				// bundle and map.
				notificationManager.updateNotificationsForMap(this.mapBundleId, map.getId(), notifications);
			} else {
				notificationManager.deleteNotificationsForMap(this.mapBundleId, map.getId());
			}
		}

		// convertObjects links the object converter to this map first; the result is wrapped in an
		// IndexedList that the tileset, datasource and z-order steps below all work on.
		List<MapObject> objects = convertObjects(jsonMap, map);
		map.setObjects(new IndexedList<MapObject>(objects));

		// associate tilesets with map objects of the same English name
		if (map.getProjection() != null && map.getProjection().getMapTileDetail() != null && map.getProjection().getMapTileDetail().getAvailableTilesets() != null) {
			// For each tileset with an English name, the first object with the same English name,
			// searched depth-first with parents before children, gets the tileset id unless it
			// already has one. Example: tilesets Summer and Winter with one top-level object named
			// Winter link only that object, to the Winter tileset.
			for (MapTileset tileset : map.getProjection().getMapTileDetail().getAvailableTilesets()) {
			    String tilesetName = tileset.getName() != null ? tileset.getName().get("en") : null;
				if (tilesetName != null) {
					MapObject object = findMapObjectByName(tilesetName, "en", map.getObjects());
					if (object != null && object.getAssociatedTilesetId() == null) {
						object.setAssociatedTilesetId(tileset.getId());
					}
				}
			}
		}

		// Runs after the projection block, which is the only place the image file name is set.
		transformToAbsolutePathImageFileName(map);

		// main info
		JSONList infosList = jsonMap.getList(FIELD_INFOS);
		if (infosList != null) {
			// Infos are added to the map's list rather than replacing it.
			map.addAllInfos(this.infoConverter.convert(infosList));
		}

		// Centering on the user position defaults to true; the content offset defaults to null.
		map.setInitiallyCenteredOnUserPosition(getBoolean(jsonMap, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
		map.setInitialContentOffset(getPoint(jsonMap, FIELD_INITIAL_CONTENT_OFFSET, null));

		// allowFullZoomOut
		map.setAllowFullZoomOut(getBoolean(jsonMap, FIELD_ALLOW_FULL_ZOOM_OUT, false));

		map.setMissingTileBackgroundColor(getColor(jsonMap, FIELD_MISSING_TILE_BACKGROUND_COLOR, null));

		// user position
		JSONMap userPositionMap = jsonMap.getMap(FIELD_USER_POSITION);
		// Only the style ids are stored; they are not checked against the converted styles here.
		if (userPositionMap != null) {
			map.setUserPositionPointStyleId(userPositionMap.getString(FIELD_USER_POSITION_POINT_STYLE));
			map.setUserPositionPulseStyleId(userPositionMap.getString(FIELD_USER_POSITION_PULSE_STYLE));
		}

		// Audio playlist, share photo and trail hub each convert only when their key holds a JSON
		// object.
		JSONMap audioPlaylistMap = jsonMap.getMap(FIELD_AUDIO_PLAYLIST);
		if (audioPlaylistMap != null) {
			map.setAudioPlaylist(audioPlaylistConverter.convert(audioPlaylistMap));
		}

		JSONMap sharePhotoMap = jsonMap.getMap(FIELD_SHARE_PHOTO);
		if (sharePhotoMap != null) {
			map.setSharePhoto(sharePhotoConverter.convert(sharePhotoMap));
		}

		// Tabs are converted before openMapOnTabId is resolved, since that lookup scans
		// map.getTabs(); the first tab whose id equals the key wins, and an unknown id leaves
		// openMapOnTab unset.
		JSONList tabsList = jsonMap.getList(FIELD_TABS);
		if (tabsList != null) {
			map.setTabs(tabConverter.convert(tabsList));
		}

		String openMapOnTabId = jsonMap.getString(FIELD_OPEN_MAP_ON_TAB_ID);
		if (openMapOnTabId != null && map.getTabs() != null) {
			for (Tab tab : map.getTabs()) {
				if (openMapOnTabId.equals(tab.getId())) {
					map.setOpenMapOnTab(tab);
					break;
				}
			}
		}

		MultiValue<String> creditsDocumentFileName = getStringMultiValue(jsonMap, FIELD_CREDITS_DOCUMENT_FILE_NAME_ID, null);
		if (creditsDocumentFileName != null) {
			Set<String> keySet = creditsDocumentFileName.keySet();
			for (String key : keySet) {
				creditsDocumentFileName.set(key, "file://" + this.mapBundleInstallationPath + "/" + creditsDocumentFileName.get(key));
			}
		}
		map.setCreditsDocumentFileName(creditsDocumentFileName);

		JSONMap trailHubMap = jsonMap.getMap(FIELD_TRAILHUB);
		if (trailHubMap != null) {
			map.setTrailHubInfo(this.trailHubInfoConverter.convert(trailHubMap));
		}

		// open by default options
		map.setOpenMapObjectListByDefault(getBoolean(jsonMap, FIELD_OPEN_MAP_OBJECT_LIST_BY_DEFAULT, false));
		
		// disclaimer
		JSONMap disclaimerMap = jsonMap.getMap(FIELD_DISCLAIMER);
		if (disclaimerMap != null) {
			map.setDisclaimer(disclaimerConverter.convert(disclaimerMap));
		}

		// Both flags are read before the status block because each status layer copies them.
		map.setStatusVisibleByDefault(getBoolean(jsonMap, FIELD_STATUS_VISIBLE_BY_DEFAULT, DEFAULT_STATUS_VISIBILITY));
		map.setStatusHideable(getBoolean(jsonMap, FIELD_STATUS_HIDEABLE, true));
		
		// evoualaStatuses
		JSONList evoualaStatusesList = jsonMap.getList(FIELD_EVOUALA_STATUSES);
		// A top-level status service URL or mapping list is wrapped into one extra status entry,
		// with exclusive set and the map's title key, so that it converts like the entries of
		// evoualaStatuses.
		String mapObjectStatusService = getString(jsonMap, FIELD_EVOUALA_MAP_OBJECT_STATUS_SERVICE_URL, null);
		JSONList evoualaStatusMappingList = jsonMap.getList(FIELD_EVOUALA_STATUS_MAPPING);
		if (mapObjectStatusService != null || evoualaStatusMappingList != null) {
			JSONMap statusObject = new SimpleJSONMap();
			statusObject.put("serviceUrl", mapObjectStatusService);
			statusObject.put("mapping", evoualaStatusMappingList);
			statusObject.put("exclusive", true);
			statusObject.put("title", jsonMap.get("title"));

			// The extra entry always goes first. Example: evoualaStatuses [A, B] plus a service
			// URL gives [extra, A, B]; with no evoualaStatuses key the list is just [extra].
			if (evoualaStatusesList == null) {
				evoualaStatusesList = new SimpleJSONList();
				evoualaStatusesList.add(statusObject);
			} else {
				// we add status on top
				JSONList tmp = new SimpleJSONList();
				tmp.addAll(evoualaStatusesList);
				evoualaStatusesList = new SimpleJSONList();
				evoualaStatusesList.add(statusObject);
				evoualaStatusesList.addAll(tmp);
			}
		}
		if (evoualaStatusesList != null) {
			List<EvoualaStatus> evoualaStatuses = evoualaStatusConverter.convert(evoualaStatusesList);
			// A null or empty result leaves statuses and map layers unset; the legends block below
			// then creates the layer list itself.
			if (evoualaStatuses != null && evoualaStatuses.size() != 0) {
				map.setEvoualaStatuses(evoualaStatuses);
				// oneAlreadyShown records whether an earlier layer is visible. With
				// statusVisibleByDefault true and statuses [S1, S2, S3], S1 is shown and S2 and S3
				// start hidden; with it false, all three start hidden and each has defaultHidden
				// true.
				boolean oneAlreadyShown = false;
				List<MapLayer> layers = new ArrayList<MapLayer>();
				for (EvoualaStatus evoualaStatus : evoualaStatuses) {
					MapLayer layer = new MapLayer();
					layer.setEvoualaStatus(evoualaStatus);
					if (evoualaStatus.getTitle() != null) {
						layer.setTitle(evoualaStatus.getTitle());
					} else {
						// Statuses without a title fall back to the shared trail status resource
						// text.
						layer.setTitle(new MultiValue<String>(MapLayerResources.TRAIL_STATUS));
					}
					layer.setHideable(map.isStatusHideable());
					// only first status will show by default unless no statuses are shown by default
					layer.setHidden(oneAlreadyShown || !map.isStatusVisibleByDefault() );
					layer.setDefaultHidden(!map.isStatusVisibleByDefault());
					// Marks the layer as built from object statuses, unlike the legend layers
					// added below.
					layer.setForMapObjectStatus(true);
					
					List<MapLayerEntry> entries = new ArrayList<MapLayerEntry>();
					if (evoualaStatus.getEvoualaStatusMappings() != null) {
						for (EvoualaStatusMapping evoualaStatusMapping : evoualaStatus.getEvoualaStatusMappings()) {
							// Only mappings marked visible in the legend and whose style id
							// resolves among the converted styles yield an entry; the entry pairs
							// the status text with the style's stroke color, width and pattern.
							if (evoualaStatusMapping.isVisibleInLegend()) {
								MapStyle style = map.getStyle(evoualaStatusMapping.getStyleId());
								if (style != null) {
									MapLayerEntry entry = new MapLayerEntry();
									entry.setTitle(evoualaStatusMapping.getStatusString());
									entry.setStrokeColor(style.getStrokeColor());
									entry.setStrokeWidth(style.getStrokeWidth());
									entry.setStrokePattern(style.getStrokePattern());
									entries.add(entry);
								}
							}
						}
					}
					layer.setEntries(entries);
					layers.add(layer);
					// Any visible layer sets the flag, which hides every later layer.
					if (!layer.isHidden()) {
						oneAlreadyShown = true;
					}
				}
				map.setMapLayers(layers);
			}
		}
		// typeStyleMappings
		JSONList evoualaTypeStyleMappingList = jsonMap.getList(FIELD_EVOUALA_TYPE_STYLE_MAPPING);
		// These mappings are set first, so the evoualaTypeMappings value read further down
		// replaces them when both keys exist.
		if (evoualaTypeStyleMappingList != null) {
			map.setEvoualaTypeMappings(evoualaTypeStyleMappingConverter.convert(evoualaTypeStyleMappingList));
		}

		// legends
		JSONList legendsList = jsonMap.getList(FIELD_LEGENDS);
		// Each legend becomes a non-hideable layer appended after any status layers; each item
		// becomes an entry with the item's name, color, pattern and width. The layer list is
		// created on first use when no statuses produced one.
		if (legendsList != null) {
			List<MapLegend> legends = legendConverter.convert(legendsList);
			if (legends != null && legends.size() > 0) {
				for (MapLegend legend : legends) {
					MapLayer layer = new MapLayer();
					layer.setTitle(legend.getName());
					layer.setHideable(false);
					List<MapLayerEntry> entries = new ArrayList<MapLayerEntry>();
					List<MapLegendItem> items = legend.getItems();
					if (items != null) {
						for (MapLegendItem item : items) {
							MapLayerEntry entry = new MapLayerEntry();
							entry.setTitle(item.getName());
							entry.setStrokeColor(item.getColor());
							entry.setStrokePattern(item.getStrokePattern());
							entry.setStrokeWidth(item.getStrokeWidth());
							entries.add(entry);
						}
					}
					layer.setEntries(entries);
					if (map.getMapLayers() == null) {
						map.setMapLayers(new ArrayList<MapLayer>());
					}
					map.getMapLayers().add(layer);
				}
			}
		}

		// routing service url definition
		map.setThirdPartyORSMServiceUrl(getString(jsonMap, FIELD_THIRD_PARTY_OSRM_SERVICE_URL, null));

		// nominatim
		map.setNominatimServiceUrl(getString(jsonMap, FIELD_NOMINATIM_SERVICE_URL, null));
		
		// status default style
		map.setNoStatusPathDefaultStyleId(getString(jsonMap, FIELD_NO_STATUS_PATH_DEFAULT_STYLE_ID, null));
		
		// trail labels
		map.setShowTrailLabels(getBoolean(jsonMap, FIELD_SHOW_TRAIL_LABELS, false));
		// Labels are off by default and the minimum label distance defaults to 0.
		map.setTrailLabelMinimumDistanceInMeters(getInt(jsonMap, FIELD_TRAIL_LABEL_MINIMUM_DISTANCE, 0));

		// evoualaTrailsUpdateServiceUrl
		map.setEvoualaTrailsUpdateServiceUrl(getString(jsonMap, FIELD_EVOUALA_TRAILS_UPDATE_SERVICE, null));
		// The update service delay and retry count default to 0 when absent.
		map.setEvoualaTrailsUpdateServiceDelay(getLong(jsonMap, FIELD_EVOUALA_TRAILS_UPDATE_SERVICE_DELAY, 0L));
		map.setEvoualaTrailsUpdateServiceNbRetries(getInt(jsonMap, FIELD_EVOUALA_TRAILS_UPDATE_NB_RETRIES, 0));

		V2EvoualaTypeMappingConverter typeMappingConverter = new V2EvoualaTypeMappingConverter();
		JSONList mappingList = jsonMap.getList(FIELD_EVOUALA_TYPE_MAPPINGS);
		if (mappingList != null) {
			map.setEvoualaTypeMappings(typeMappingConverter.convert(mappingList));
		}

		//evoualaStatus Cache & retry
			map.setMapObjectStatusRequestNbRetries(getInt(jsonMap, FIELD_MAP_OBJECT_STATUS_REQUEST_NB_RETRIES, 0));
			map.setMapObjectStatusCacheExpirationDelay(getLong(jsonMap, FIELD_MAP_OBJECT_STATUS_CACHE_EXPIRATION_DELAY, 0L));
			map.setMapObjectStatusCacheNoWarningDelay(getLong(jsonMap, FIELD_MAP_OBJECT_STATUS_CACHE_NO_WARNING_DELAY, 0L));
			map.setMapObjectStatusDoNotAskAgainDelay(getLong(jsonMap, FIELD_MAP_OBJECT_STATUS_DO_NOT_ASK_AGAIN_DELAY, 0L));

		/*
		 *  datasourceList has to be after layers, so that layers with vector tiles are get back here in filteroutLayersForMapEngine().
		 *  Also, the remaining layers (object) will be put as is so no need to re-convert it.
		 */
		JSONList datasourceList = getList(jsonMap, FIELD_DATASOURCES, null);
		if (datasourceList != null) {
			List<Datasource> datasources = datasourceConverter.convert(datasourceList);
			List<Datasource> datasourcesVT = new ArrayList<Datasource>();
			// Vector-tile datasources are moved into their own list; i steps back after each
			// removal so the element shifted into slot i is still checked. Example: [A, B(VT),
			// C(VT)] leaves datasources [A] and datasourcesVT [B, C].
			for (int i = 0; i < datasources.size(); i++) {
				if (datasources.get(i).getType().equals(Datasource.Type.VECTOR_TILES)) {
					datasourcesVT.add(datasources.remove(i)); // remove from here and separate layers for map engine
					i--;
				}
			}
			// Only the datasources that are not vector tiles stay on the map's main datasource
			// list.
			map.setDatasources(datasources);

			// Runs whenever a datasources key exists, even with no vector-tile entries; the
			// map-engine object and datasource lists are then both set to empty lists.
			filteroutLayersForMapEngine(datasourcesVT, map);
		}

		// startup video
		JSONMap startupVideo = jsonMap.getMap(FIELD_STARTUP_VIDEO_OMB);
		if (startupVideo != null) {
			// prefix every filename with the installation path
			JSONMap filenameObj = startupVideo.getMap("filename");
			if (filenameObj != null) {
				MultiValue<String> filename = new MultiValue<String>(filenameObj);
				for (String key : filename.keySet()) {
					filenameObj.set(key, this.mapBundleInstallationPath + filename.get(key));
				}
				startupVideo.set("filename", filenameObj);
			}
			// The startup video is stored as the raw JSON map, not converted to a model object.
			map.setStartupVideoOMB(startupVideo);
		}

		// Distance marker defaults: markers off, colors null, threshold and padding 0, overlap
		// allowed.
		map.setShowDistanceMarkers(getBoolean(jsonMap, FIELD_SHOW_DISTANE_MARKERS, false));
		map.setDistanceMarkerFillColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_FILL_COLOR, null));
		map.setDistanceMarkerStrokeColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_STROKE_COLOR, null));
		map.setDistanceMarkerLabelTextColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR, null));
		map.setDistanceMarkerDistanceThreshold(getInt(jsonMap, FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD, 0));
		map.setDistanceMarkerPadding(getFloat(jsonMap, FIELD_DISTANCE_MARKER_PADDING, 0f));
		map.setDistanceMarkerAllowOverlap(getBoolean(jsonMap, FIELD_DISTANCE_MARKER_ALLOW_OVERLAP, true));

		map.setShowLabelMarkers(getBoolean(jsonMap, FIELD_SHOW_LABEL_MARKERS, false));
		// The background file name is made absolute through the inherited helper; the other label
		// marker settings default to null, 0 or false.
		map.setLabelMarkerBackgroundFileName(transformToAbsolutePathFileName(getStringMultiValue(jsonMap, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null), this.mapBundleInstallationPath));
		map.setLabelMarkerLabelOriginOffset(getPoint(jsonMap, FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET, null));
		map.setLabelMarkerLabelTextColor(getColor(jsonMap, FIELD_LABEL_MARKER_LABEL_TEXT_COLOR, null));
		map.setLabelMarkerLabelTextSize(getInt(jsonMap, FIELD_LABEL_MARKER_LABEL_TEXT_SIZE, 0));
		map.setLabelMarkerDensityInMeters(getInt(jsonMap, FIELD_LABEL_MARKER_DENSITY_IN_METERS, 0));
		map.setLabelMarkerUseShapeNameAsLabel(getBoolean(jsonMap, FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL, false));
		map.setLabelMarkerPadding(getFloat(jsonMap, FIELD_LABEL_MARKER_PADDING, 0f));
		map.setLabelMarkerAllowOverlap(getBoolean(jsonMap, FIELD_LABEL_MARKER_ALLOW_OVERLAP, false));
		map.setLabelMarkerSize(getSize(jsonMap, FIELD_LABEL_MARKER_SIZE, null));

		// MapObject Z Order
		initMapObjectsZOrder(map.getObjects(), 0);


		return map;
	}

	/**
	 * Converting a Map back to JSON is not supported; any call throws a RuntimeException.
	 */
	@Override
	public SimpleJSONMap convert(Map inputObj) {
		throw new RuntimeException("Unsupported method");
	}

	/**
	 * Applies a later JSON object to an existing Map: scalar settings go through mergeValue with
	 * the current value, and lists are matched by id, so known items are merged or replaced and
	 * new ones added. Keys absent from the JSON leave the corresponding data as it is. Status
	 * layers, legends, datasources and z order are not rebuilt here.
	 */
	@Override
	public void merge(Map map, JSONMap jsonMap) {
		map.setShowCalculatedDistance(mergeValue(map.isShowCalculatedDistance(), jsonMap, FIELD_SHOW_CALCULATED_DISTANCE));
		map.setMinZoom(mergeValue(map.getMinZoom(), jsonMap, FIELD_MIN_ZOOM));
		map.setMaxZoom(mergeValue(map.getMaxZoom(), jsonMap, FIELD_MAX_ZOOM));
		map.setInitialZoom(mergeValue(map.getInitialZoom(), jsonMap, FIELD_INITIAL_ZOOM));
		map.setOpenMapObjectListByDefault(mergeValue(map.isOpenMapObjectListByDefault(), jsonMap, FIELD_OPEN_MAP_OBJECT_LIST_BY_DEFAULT));

		// The current sort method is only replaced when fromString returns a non-null value.
		Map.MapObjectSortMethod sortMethod = Map.MapObjectSortMethod.fromString(jsonMap.getString(FIELD_MAP_OBJECT_SORT_METHOD));
		if (sortMethod != null) {
			map.setMapObjectSortMethod(sortMethod);
		}

		// projection
		JSONMap projectionJSONMap = jsonMap.getMap(FIELD_PROJECTION);
		// The incoming projection is converted in full, but only its tile server URL, protocol
		// and, when above 0, max zoom are copied onto the existing tile detail. This only happens
		// when both sides have a tile detail and the incoming URL is set. Example: an incoming max
		// zoom of 0 keeps the current one.
		if (projectionJSONMap != null) {
			MapTileDetail mapTileDetail = mapProjectionConverter.convert(projectionJSONMap).getMapTileDetail();
			if (mapTileDetail != null && mapTileDetail.getTileServerUrl() != null) {
				if (map.getProjection() != null && map.getProjection().getMapTileDetail() != null) {
					map.getProjection().getMapTileDetail().setTileServerUrl(mapTileDetail.getTileServerUrl());
					map.getProjection().getMapTileDetail().setTileServerProtocol(mapTileDetail.getTileServerProtocol());
					if (mapTileDetail.getMaxZoom() > 0)
						map.getProjection().getMapTileDetail().setMaxZoom(mapTileDetail.getMaxZoom());
				}
			}
		}

		JSONList stylesList = jsonMap.getList(FIELD_STYLES);
		if (stylesList != null) {

			// Styles are matched by id among the existing styles; a new id is converted and added,
			// a known one is merged in place, and an entry without an id is ignored.
			for (int i = 0; i < stylesList.size(); i++) {
				MapStyle style;
				JSONMap styleJSONMap = stylesList.getMap(i);
				String styleId = styleJSONMap.getString(FIELD_ID);
				if (styleId != null) {
					style = findStyleById(styleId, map.getStyles());
					if (style == null) {
						map.addStyle(mapStyleConverter.convert(styleJSONMap));
					} else {
						mapStyleConverter.merge(style, styleJSONMap);
					}
				}
			}
		}

		// Objects are only merged when the map already has an object list; the converter is set up
		// again with this map before use.
		if (map.getObjects() != null) {
			JSONList objectsList = jsonMap.getList(FIELD_OBJECTS);
			if (objectsList != null) {
				this.mapObjectConverter.setup(this.mapBundleId, this.mapBundleName, map);

				for (int i = 0; i < objectsList.size(); i++) {
					MapObject mapObject;
					JSONMap objectJSONMap = objectsList.getMap(i);
					// The key is uid, else id; an object with neither is skipped.
					String objectUid = getString(objectJSONMap, FIELD_UID, getString(objectJSONMap, FIELD_ID, null)); // fall back to id when uid is missing
					if (objectUid == null) {
						objectUid = objectJSONMap.getString(FIELD_ID);
					}

					if (objectUid == null) {
						continue;
					}

					// The lookup descends into children, so a nested object with a matching id is
					// merged where it sits; unmatched objects are converted and added through
					// addObject.
					mapObject = findMapObjectById(objectUid, map.getObjects());
					if (mapObject != null) { 							// if that mapObject exists already we just merge new data
						this.mapObjectConverter.merge(mapObject, objectJSONMap);
					} else {
						map.addObject(this.mapObjectConverter.convert(objectJSONMap));
					}
				}
			}
		}

		JSONList notificationsList = jsonMap.getList(FIELD_NOTIFICATIONS);
		// Stored notifications for this bundle and map are loaded so that incoming entries with
		// known ids are merged into the stored object instead of being created anew.
		if (notificationsList != null && notificationManager != null) {
			List<Notification> existingNotifications = notificationManager.loadNotificationsForMap(this.mapBundleId, map.getId());
			List<Notification> newNotifications = new ArrayList<Notification>();

			notificationConverter.setup(this.mapBundleId, map.getId(), null, null, null, this.mapBundleName);
			for (int i = 0; i < notificationsList.size(); i++) {
				Notification notification;
				JSONMap notificationJSONMap = notificationsList.getMap(i);
				String notificationId = notificationJSONMap.getString(FIELD_ID);
				// Entries without an id are skipped. Each kept notification goes into
				// newNotifications and either replaces the map's entry with the same id or is
				// appended.
				if (notificationId != null) {
					notification = findNotificationById(notificationId, existingNotifications);
					if (notification == null) {
						notification = notificationConverter.convert(notificationJSONMap);
					} else {
						notificationConverter.merge(notification, notificationJSONMap);
					}

					newNotifications.add(notification);
					if (map.getNotifications() == null) {
						map.setNotifications(new ArrayList<Notification>());
					}
					Notification stale = findNotificationById(notificationId, map.getNotifications());
					if (stale != null) {
						map.getNotifications().set(map.getNotifications().indexOf(stale), notification);
					} else {
						map.getNotifications().add(notification);
					}
				}
			}

			// Only the notifications named in this JSON list are passed to the manager.
			notificationManager.saveNotifications(newNotifications);
		}

		JSONList tabsList = jsonMap.getList(FIELD_TABS);
		if (tabsList != null) {
			Tab tab;
			for (int i = 0; i < tabsList.size(); i++) {
				JSONMap tabJSONMap = tabsList.getMap(i);
				// Tabs are keyed by uid here. A known tab is removed and the newly converted one
				// appended, so replaced tabs move to the end. Example: [T1, T2, T3] with T1 in the
				// JSON becomes [T2, T3, T1'].
				String tabId = tabJSONMap.getString(FIELD_UID);
				if (tabId != null) {
					tab = findTabById(tabId, map.getTabs());

					if (tab != null) { 							// if that tab exists already, we "remove" it and will add the new one.
						map.getTabs().remove(tab);
					}
					tab = tabConverter.convert(tabJSONMap);
					// The list is created on first use when the map had no tabs.
					if (tab != null) {
						if (map.getTabs() == null) {
							map.setTabs(new ArrayList<Tab>());
						}
						map.getTabs().add(tab);
					}
				}
			}
		}

		// Resolved after tab replacement so the chosen tab is one of the current tab objects;
		// without the key the previous choice stays.
		String openMapOnTabId = getString(jsonMap, FIELD_OPEN_MAP_ON_TAB_ID, null);
		if (openMapOnTabId != null && map.getTabs() != null) {
			for (Tab tab : map.getTabs()) {
				if (openMapOnTabId.equals(tab.getId())) {
					map.setOpenMapOnTab(tab);
					break;
				}
			}
		}

		JSONMap sharePhotoJSONMap = jsonMap.getMap(FIELD_SHARE_PHOTO);
		// A share photo entry replaces the current one outright rather than being merged.
		if (sharePhotoJSONMap != null) {
			map.setSharePhoto(sharePhotoConverter.convert(sharePhotoJSONMap));
		}

		JSONMap startupVideoMap = jsonMap.getMap(FIELD_STARTUP_VIDEO_OMB);
		if (startupVideoMap != null) {
			// prefix every filename with the installation path
			JSONMap filenameObj = startupVideoMap.getMap("filename");
			if (filenameObj != null) {
				MultiValue<String> filename = new MultiValue<String>(filenameObj);
				for (String key : filename.keySet()) {
					filenameObj.set(key, this.mapBundleInstallationPath + filename.get(key));
				}
				startupVideoMap.set("filename", filenameObj);
			}
			map.setStartupVideoOMB(startupVideoMap);
		}

		// marker configuration
		map.setShowDistanceMarkers(getBoolean(jsonMap, FIELD_SHOW_DISTANE_MARKERS, map.isShowDistanceMarkers()));
		map.setDistanceMarkerFillColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_FILL_COLOR, map.getDistanceMarkerFillColor()));
		map.setDistanceMarkerStrokeColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_STROKE_COLOR, map.getDistanceMarkerStrokeColor()));
		map.setDistanceMarkerLabelTextColor(getColor(jsonMap, FIELD_DISTANCE_MARKER_LABEL_TEXT_COLOR, map.getDistanceMarkerLabelTextColor()));
		map.setDistanceMarkerDistanceThreshold(getInt(jsonMap, FIELD_DISTANCE_MARKER_DISTANCE_THRESHOLD, map.getDistanceMarkerDistanceThreshold()));
		map.setDistanceMarkerPadding(getFloat(jsonMap, FIELD_DISTANCE_MARKER_PADDING, map.getDistanceMarkerPadding()));
		map.setDistanceMarkerAllowOverlap(getBoolean(jsonMap, FIELD_DISTANCE_MARKER_ALLOW_OVERLAP, map.isDistanceMarkerAllowOverlap()));

		map.setShowLabelMarkers(getBoolean(jsonMap, FIELD_SHOW_LABEL_MARKERS, map.isShowLabelMarkers()));
		// The background file name is only replaced when the JSON supplies one, so an absent key
		// keeps the current absolute name.
		if (getStringMultiValue(jsonMap, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null) != null) {
			map.setLabelMarkerBackgroundFileName(transformToAbsolutePathFileName(getStringMultiValue(jsonMap, FIELD_LABEL_MARKER_BACKGROUND_FILE_NAME, null), this.mapBundleInstallationPath));
		}
		map.setLabelMarkerLabelOriginOffset(getPoint(jsonMap, FIELD_LABEL_MARKER_LABEL_ORIGIN_OFFSET, map.getLabelMarkerLabelOriginOffset()));
		map.setLabelMarkerLabelTextColor(getColor(jsonMap, FIELD_LABEL_MARKER_LABEL_TEXT_COLOR, map.getLabelMarkerLabelTextColor()));
		map.setLabelMarkerLabelTextSize(getInt(jsonMap, FIELD_LABEL_MARKER_LABEL_TEXT_SIZE, map.getLabelMarkerLabelTextSize()));
		map.setLabelMarkerDensityInMeters(getInt(jsonMap, FIELD_LABEL_MARKER_DENSITY_IN_METERS, map.getLabelMarkerDensityInMeters()));
		map.setLabelMarkerUseShapeNameAsLabel(getBoolean(jsonMap, FIELD_LABEL_MARKER_USE_SHAPE_NAME_AS_LABEL, map.isLabelMarkerUseShapeNameAsLabel()));
		map.setLabelMarkerPadding(getFloat(jsonMap, FIELD_LABEL_MARKER_PADDING, map.getLabelMarkerPadding()));
		map.setLabelMarkerAllowOverlap(getBoolean(jsonMap, FIELD_LABEL_MARKER_ALLOW_OVERLAP, map.isLabelMarkerAllowOverlap()));
	}

	/**
	 * Returns the first style whose id equals styleId, or null when none matches or the list is
	 * null; styleId must be non-null because equals is called on it.
	 */
	private MapStyle findStyleById(String styleId, List<MapStyle> styles) {
		MapStyle result = null;

		if (styles == null) {
			return null;
		}

		for (MapStyle style : styles) {
			if (styleId.equals(style.getId())) {
				result = style;
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Depth-first search with parents before children. A matching object is returned without
	 * looking at its children, and a non-matching object's children are searched before its later
	 * siblings. Returns null when nothing matches.
	 */
	private MapObject findMapObjectById(String objectId, List<MapObject> mapObjects) {
		MapObject result = null;

		if (mapObjects == null) {
			return null;
		}

		for (MapObject object : mapObjects) {
			if (objectId.equals(object.getId())) {
				result = object;
			} else if (object.hasChildren()) {
				result = findMapObjectById(objectId, object.getChildren());
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Same traversal as findMapObjectById, comparing the object's name in the given locale; an
	 * object without a name is never matched itself, but its children are still searched.
	 */
	private MapObject findMapObjectByName(String objectName, String locale, List<MapObject> mapObjects) {
		MapObject result = null;

		if (mapObjects == null) {
			return null;
		}

		for (MapObject object : mapObjects) {
			if (object.getName() != null && objectName.equals(object.getName().get(locale))) {
				result = object;
			} else if (object.hasChildren()) {
				result = findMapObjectByName(objectName, locale, object.getChildren());
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first notification whose id ends with notificationId. A stored id abc42 is
	 * therefore found for 42 as well as for abc42. Null input or no match gives null.
	 */
	private Notification findNotificationById(String notificationId, List<Notification> notifications) {
		if (notificationId == null || notifications == null) {
			return null;
		}

		for (Notification notification : notifications) {
			if (notification.getId() != null && notification.getId().endsWith(notificationId)) {
				return notification;
			}
		}
		return null;
	}

	/**
	 * Exact id match, first hit wins; a null id or list gives null.
	 */
	private Tab findTabById(String tabId, List<Tab> tabs) {
		if (tabId == null || tabs == null) {
			return null;
		}

		for (Tab tab : tabs) {
			if (tabId.equals(tab.getId())) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * The list is handed over without a null check, so the style converter's handling of a missing
	 * styles key decides the result.
	 */
	private List<MapStyle> convertStyles(JSONMap map) {
		JSONList stylesList = map.getList(FIELD_STYLES);
		return mapStyleConverter.convert(stylesList);
	}

	/**
	 * Converts the pictograms list with the object converter, using whatever setup it last
	 * received.
	 */
	private List<MapObject> convertPictograms(JSONMap map) {
		JSONList pictogramsList = map.getList(FIELD_PICTOGRAMS);
		return mapObjectConverter.convert(pictogramsList);
	}

	/**
	 * setup must run before any object is converted so each object is tied to this bundle and map.
	 * A missing objects key yields an empty list; otherwise objects keep their JSON order.
	 */
	private List<MapObject> convertObjects(JSONMap map, Map mapToLinkWith) {
		this.mapObjectConverter.setup(this.mapBundleId, this.mapBundleName, mapToLinkWith);
		List<MapObject> objects = new ArrayList<MapObject>();
		JSONList objectsList = map.getList(FIELD_OBJECTS);
		if (objectsList != null) {
			for (int i = 0; i < objectsList.size(); i++) {
				JSONMap objectJSONMap = objectsList.getMap(i);
				MapObject mapObject = mapObjectConverter.convert(objectJSONMap);
				objects.add(mapObject);
			}
		}
		return objects;
	}

	/**
	 * Prefixes every locale and key of the image file name with the installation path, skipping
	 * values that already start with it, so repeated calls leave names unchanged. No separator is
	 * inserted. Example: path /b/ turns map.png into /b/map.png.
	 */
	private void transformToAbsolutePathImageFileName(Map map) {
		MultiLangAndResValue<String> imagefileNameML = map.getImageFilename();

		if (imagefileNameML != null) {
			Set<String> localeKeySet = imagefileNameML.localeSet();
			for (String locale : localeKeySet) {
				MultiValue<String> multiValue = imagefileNameML.getValuesForLocale(locale);

				Set<String> keySet = multiValue.keySet();
				for (String key : keySet) {
					String value = multiValue.get(key);
					if (!value.startsWith(mapBundleInstallationPath)) {
						multiValue.set(key, mapBundleInstallationPath + value);
					}
				}
			}
		}
	}

	// return the end position of MapObject chain
	private int initMapObjectsZOrder(List<MapObject> objectList, int indexZOrder) {
		// Each call first moves past the given index, so a list starts at indexZOrder + 1. Every
		// object takes the current number, its children are numbered recursively, and then one is
		// added. Example: [A with children a1, a2; B] from 0 gives A=1, a1=2, a2=3, B=5 and
		// returns 6.
		indexZOrder++;
		for (MapObject mapObject : objectList) {
			mapObject.setZOrder(indexZOrder);
			if (mapObject.hasChildren()) {
				indexZOrder = initMapObjectsZOrder(mapObject.getChildren(), indexZOrder);
			}
			indexZOrder++;
		}
		return indexZOrder;
	}

	/**
	 * Moves top-level objects whose datasource id matches one of the given datasources from the
	 * map's object list into a separate map-engine list. i steps back after each removal, and
	 * children are not inspected. The given datasources become the map-engine datasources.
	 */
	private void filteroutLayersForMapEngine(List<Datasource> datasources, Map map) {
		List<MapObject> objectsList = map.getObjects();
		List<MapObject> objectsMe = new ArrayList<MapObject>();
		for (int i = 0; i < objectsList.size(); i++) {
			MapObject object = objectsList.get(i);
			for (Datasource datasource : datasources) {
				if (object.getDatasourceId() != null && object.getDatasourceId().equals(datasource.getId())) {
					objectsMe.add(objectsList.remove(i));
					i--;
					break;
				}
			}
		}
		map.setObjectsForMapEngine(new IndexedList<MapObject>(objectsMe));
		map.setDatasourcesForMapEngine(datasources);
	}
}
