/*
 * Builds, from one map bundle and one of its maps, the layers, data streams, styles, layer-panel
 * entries, tab actions and searchable objects that the map control draws and queries. load() runs
 * three independent promises in parallel: an optional Evoualá trail update, banner loading and
 * opening-message loading. Once all three resolve, it extracts the projection proxy, styles,
 * layers and streams, layer-panel entries, tab actions, searchable-object subscriptions and
 * configurations, in that order, because later steps read what earlier steps produced. Success is
 * reported only after both that extraction and the first status data have arrived, whichever comes
 * last. A timer can refresh statuses periodically, and unload() releases layers, streams and
 * subscriptions.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.config.FontMapConfiguration;
import com.raldelio.ondagocommon.application.map.config.MapConfiguration;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.application.map.detail.EvoualaFeatureDetailSpec;
import com.raldelio.ondagocommon.application.map.detail.MapObjectDetailSpec;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.action.ShowDynamicViewTabPanelMapAction;
import com.raldelio.ondagocommon.map.action.ShowHTMLTabPanelMapAction;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.MapEvent;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.SharedLocationsSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectLayerSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapStyleNewMapControlStyle;
import com.raldelio.ondagocommon.map.projection.OSMProjectionProxy;
import com.raldelio.ondagocommon.map.projection.OndagoProjectionProxy;
import com.raldelio.ondagocommon.map.stream.ConcentratorMapDataStream;
import com.raldelio.ondagocommon.map.stream.DistanceMarkerMapDataStream;
import com.raldelio.ondagocommon.map.stream.EvoualaDatasourceMapDataStream;
import com.raldelio.ondagocommon.map.stream.FilterMapDataStream;
import com.raldelio.ondagocommon.map.stream.FromOMBAnnotationMapDataStream;
import com.raldelio.ondagocommon.map.stream.FromOMBShapeMapDataStream;
import com.raldelio.ondagocommon.map.stream.GPSRecorderStateMapDataStream;
import com.raldelio.ondagocommon.map.stream.LabelMarkerMapDataStream;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.MapObjectStatusMapDataStream;
import com.raldelio.ondagocommon.map.stream.RecordedActivityMapDataStream;
import com.raldelio.ondagocommon.map.stream.RouteMapDataStream;
import com.raldelio.ondagocommon.map.stream.SearchableObjectDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.map.stream.ShareLocationMapDataStream;
import com.raldelio.ondagocommon.map.stream.TilesetDataStream;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.model.MapLayerExtra;
import com.raldelio.ondagocommon.model.MapLegendItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer;
import com.raldelio.ondagocommon.ui.control.newmap.ImageLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer;
import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.OSMUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FromOMBMapSpec extends BaseMapSpec {
	/**
	 * Id of the concentrator stream that groups the per-status streams. refreshData finds that
	 * concentrator by matching this id, so the id given at creation and the id used in the lookup
	 * must stay the same.
	 */
	private static final String STATUS_DATA_STREAM_ID = "status";

	private final String publisherId;
	private final MapBundle mapBundle;
	private final TileProvider tileProvider;
	private final LocalHttpServer httpServer;
	private final GenericBitmapFactory bitmapFactory;
	private final AsyncManager asyncManager;
	private final MapService mapService;
	private final NumberFactory numberFactory;
	private final SettingsManager settingsManager;
	private final MapObjectStatusService mapObjectStatusService;
	private final GeoJSONFeatureFactory featureFactory;
	private final ResourceManager resourceManager;
	private final ApplicationConfiguration appConfig;
	private final ShareLocationManager shareLocationManager;
	private final FileManager fileManager;
	private final Environment environment;
	private final EvoualaJSONService evoualaJSONService;
	private final RecordedActivityService recordedActivityService;
	private final AuthenticationManager authenticationManager;
	private final NewNotificationManager notificationManager;
	private final AccessCodeManager accessCodeManager;
	private final GeoJSONService geoJSONService;
	private final BannerDatasource bannerDatasource;
	private final MapActionFactory mapActionFactory;
	private final FirebaseManager firebaseManager;
	private final VSLRowFactory vslRowFactory;
	private final FeatureAvailabilityManager featureAvailabilityManager;
	private final NetworkManager networkManager;
	private final GPSManager gpsManager;
	private final MapObjectService mapObjectService;
	private final FormService formService;
	private final TokenResolver tokenResolver;
	private final AnalyticsManager analyticsManager;
	private final FormHandlerFactory formHandlerFactory;
	private final GenericBitmapRepository bitmapRepository;
	private final AssetManager assetManager;
	private final Proj4 proj4;

	/**
	 * Set once in extractProjectionProxy at the start of extraction. It stays null until load has
	 * gathered its promises, and every layer and most streams receive it, which is why it must be
	 * extracted first.
	 */
	private ProjectionProxy projectionProxy;
	/**
	 * Timer created in the constructor and scheduled by setRefreshInterval. java.util.Timer
	 * refuses new schedules after cancel() and throws IllegalStateException, so a load with a
	 * positive refresh interval after stopRefreshTimer fails.
	 */
	private final Timer timerRefresh;

	/**
	 * Written by the banner promise. It stays null when the network check is not GOOD, when the
	 * check fails, or when the banner datasource reports an error.
	 */
	private BannerGroup bannerGroup;
	/**
	 * Set by extractCustomMapActions to the action of the tab named as the opening tab, or to a
	 * search-panel action when the object list opens by default. It is otherwise null.
	 */
	private MapAction<?> openingAction;
	/**
	 * Filled only when the map is not in legacy opening-message mode, the bundle has a publisher
	 * id and the map service succeeds. getOpeningNotifications treats null as no service messages.
	 */
	private List<Notification> openingMessages;

	/**
	 * These containers are filled during load, and the getters return the same list instances
	 * rather than copies. The only exception is searchable objects, so callers see later changes
	 * and must not modify these lists themselves.
	 */
	private final List<NewMapControlStyle> extractedStyles;
	private final List<NewMapControlLayer<?>> extractedLayers;
	private final List<MapDataStream<?>> extractedDataStreams;
	private final List<MapLayer> extractedMapLayers;
	private final List<MapAction<?>> extractedCustomMapActions;
	/**
	 * Shared with stream observers that may run on other threads. Every read and write goes
	 * through a synchronized block on this list, and getSearchableObjects hands out a snapshot
	 * copy.
	 */
	private final List<SearchableObject> searchableObjects;
	private final List<MapConfiguration> configurations;
	/**
	 * Forms built from datasource field mappings, keyed by datasource id, for Evoualá datasources
	 * linked to layer objects and for vector-tile datasources. createDetailSpecForMapElement looks
	 * the form up here.
	 */
	private final Map<String, Form> extractedFormsByEvoualaDatasourceIds;

	/**
	 * Live streams created by extractTemporaryDataStreamsAndLayers and set back to null by unload.
	 * Callers of the getters must expect null before load and after unload.
	 */
	private LiveMapDataStream<Shape> temporaryShapeDataStream;
	private LiveMapDataStream<Annotation> temporaryAnnotationDataStream;
	/**
	 * Receives map events such as status refresh results. Both status handlers skip their work
	 * while this is null, which is the case before extractLayersAndDataStreams creates it.
	 */
	private LiveMapDataStream<MapEvent> mapEventDataStream;
	private Observer<List<MapObjectStatus>> mapObjectStatusObserver;
	/**
	 * The latest status event, whether success or failure. extractMapLayers reads its type to
	 * choose between showing the trail length and showing the status load error.
	 */
	private MapEvent mapObjectStatusLoadedMapEvent;
	/**
	 * Together with mapSpecLoaded, this forms a rendezvous. Each side sets its own flag and then
	 * checks the other, so the load callback fires from whichever side finishes second.
	 */
	private boolean mapObjectStatusLoaded;
	private boolean mapSpecLoaded;
	private MapElementFactory mapElementFactory;
	private GPSRecorderStateMapDataStream gpsRecorderStateDataStream;
	private RecordedActivityMapDataStream recordedActivityMapDataStream;

	/**
	 * Only stores collaborators and creates empty containers; no map content is read until load().
	 * Two HTTP servers are accepted: httpServer feeds the raster tile layer and the font
	 * configuration, while localHttpServer goes to the base class.
	 */
	public FromOMBMapSpec(String publisherId, MapBundle mapBundle,
						  com.raldelio.ondagocommon.model.Map map, TileProvider tileProvider, LocalHttpServer httpServer,
						  GenericBitmapFactory bitmapFactory, AsyncManager asyncManager, MapService mapService,
						  NumberFactory numberFactory, SettingsManager settingsManager,
						  MapObjectStatusService mapObjectStatusService, GeoJSONFeatureFactory featureFactory,
						  ResourceManager resourceManager, ApplicationConfiguration appConfig,
						  ShareLocationManager shareLocationManager, FileManager fileManager, Environment environment,
						  TileProviderFactory tileProviderFactory, EvoualaJSONService evoualaJSONService, RecordedActivityService recordedActivityService,
						  AuthenticationManager authenticationManager, NewNotificationManager notificationManager,
						  AccessCodeManager accessCodeManager, GeoJSONService geoJSONService, BannerDatasource bannerDatasource,
						  MapActionFactory mapActionFactory, FirebaseManager firebaseManager, VSLRowFactory vslRowFactory,
						  FeatureAvailabilityManager featureAvailabilityManager, LocalHttpServer localHttpServer, NetworkManager networkManager,
						  GPSManager gpsManager, MapObjectService mapObjectService, FormService formService, TokenResolver tokenResolver,
						  AlertManager alertManager, Clock clock, EvoualaRestAPIService evoualaService, AssetManager assetManager, AnalyticsManager analyticsManager,
						  AppStateManager appStateManager, FormHandlerFactory formHandlerFactory, Proj4 proj4) {
		// The base class receives the map and the shared services. It supplies the helpers used
		// later, such as createDataStreamsForDatasource, createLayersForDatasource and the
		// status-visibility methods.
		super(map, asyncManager, localHttpServer, authenticationManager, networkManager, clock, environment,
				evoualaJSONService, geoJSONService, tileProviderFactory, bitmapFactory, featureAvailabilityManager,
				resourceManager, featureFactory, alertManager, evoualaService, appStateManager, appConfig);

		this.publisherId = publisherId;
		this.mapBundle = mapBundle;
		this.tileProvider = tileProvider;
		this.httpServer = httpServer;
		this.bitmapFactory = bitmapFactory;
		this.asyncManager = asyncManager;
		this.mapService = mapService;
		this.numberFactory = numberFactory;
		this.settingsManager = settingsManager;
		this.mapObjectStatusService = mapObjectStatusService;
		this.featureFactory = featureFactory;
		this.resourceManager = resourceManager;
		this.appConfig = appConfig;
		this.shareLocationManager = shareLocationManager;
		this.fileManager = fileManager;
		this.environment = environment;
		this.evoualaJSONService = evoualaJSONService;
		this.recordedActivityService = recordedActivityService;
		this.authenticationManager = authenticationManager;
		this.notificationManager = notificationManager;
		this.accessCodeManager = accessCodeManager;
		this.geoJSONService = geoJSONService;
		this.bannerDatasource = bannerDatasource;
		this.mapActionFactory = mapActionFactory;
		this.firebaseManager = firebaseManager;
		this.vslRowFactory = vslRowFactory;
		this.featureAvailabilityManager = featureAvailabilityManager;
		this.networkManager = networkManager;
		this.gpsManager = gpsManager;
		this.mapObjectService = mapObjectService;
		this.formService = formService;
		this.tokenResolver = tokenResolver;
		this.analyticsManager = analyticsManager;
		this.formHandlerFactory = formHandlerFactory;

		// Owned by this spec and cleared on unload. It is passed to the styles, element factory,
		// layers and streams so that they work from one bitmap repository.
		this.bitmapRepository = new GenericBitmapRepository(bitmapFactory);
		this.assetManager = assetManager;
		this.proj4 = proj4;

		// The refresh timer exists from construction, but nothing is scheduled on it until load
		// calls setRefreshInterval.
		this.timerRefresh = new Timer();
		this.extractedStyles = new ArrayList<>();
		this.extractedLayers = new ArrayList<>();
		this.extractedDataStreams = new ArrayList<>();
		this.extractedMapLayers = new ArrayList<>();
		this.extractedCustomMapActions = new ArrayList<>();
		this.searchableObjects = new ArrayList<>();
		this.configurations = new ArrayList<>();
		this.extractedFormsByEvoualaDatasourceIds = new HashMap<>();
	}

	@Override
	public void load(final MapSpecCallback callback) {
		// Scheduling happens before any data is loaded. With an interval of, for example, 60000
		// ms, the first timed refresh runs one minute after load starts, even if loading is still
		// in progress.
		setRefreshInterval();
		// Resolves whatever the trail update's outcome, so a failed or skipped update never holds
		// up the other two promises or the extraction.
		Promise dataPromise = new Promise<Void>(new Promise.PromiseRunnable<Void>() {
			@Override
			public void run(final Promise.PromiseCallback<Void> promiseCallback) {
				// If needs to be updated, update now
				updateEvoualaDataIfRequired(false, new EvoualaDataUpdateCallback() {
					@Override
					public void handleDone(boolean succeeded) {
						promiseCallback.resolve(null);
					}
				});
			}
		});

		// Banners are requested only when the ping check reports GOOD quality. Every path,
		// including both failures, resolves with null, so a slow or absent network only leaves
		// bannerGroup null.
		Promise bannerPromise = new Promise<Void>(new Promise.PromiseRunnable<Void>() {
			@Override
			public void run(final Promise.PromiseCallback<Void> promiseCallback) {
				networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
					@Override
					public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
						if (NetworkManager.NetworkConnectionQuality.GOOD.equals(result)) {
							bannerDatasource.loadMapBanners(mapBundle.getId(), map.getId(), false, new BannerDatasource.BannerDatasourceCallback() {
								@Override
								public void handleSuccess(BannerGroup bannerGroup) {
									// Qualified with FromOMBMapSpec.this because the callback
									// parameter bannerGroup shadows the field.
									FromOMBMapSpec.this.bannerGroup = bannerGroup;
									promiseCallback.resolve(null);
								}

								@Override
								public void handleFailure(OndagoError error) {
									bannerGroup = null;
									promiseCallback.resolve(null);
								}
							});
						} else {
							bannerGroup = null;
							promiseCallback.resolve(null);
						}
					}

					@Override
					public void handleFailure(OndagoError error) {
						// Banners won't be added if cannot connect.
						bannerGroup = null;
						promiseCallback.resolve(null);
					}
				});
			}
		});

		// Service messages are loaded only for non-legacy maps whose bundle has a publisher id.
		// Local notifications for the map are scheduled only after the service answers
		// successfully.
		Promise openingMessagesPromise = new Promise<Void>(new Promise.PromiseRunnable<Void>() {
			@Override
			public void run(final Promise.PromiseCallback<Void> promiseCallback) {
				if (!map.isUsingLegacyOpeningMessages()) {
					if (mapBundle.getPublisherId() != null) {
						mapService.loadOpeningMessagesForMap(mapBundle.getPublisherId(), map.getId(), new BaseOndagoAPIService.ReadCallback<List<Notification>>() {
							@Override
							public void handleSuccess(List<Notification> result) {
								openingMessages = result;
								notificationManager.scheduleLocalNotificationsForMap(mapBundle.getId(), map.getId());
								promiseCallback.resolve(null);
							}

							@Override
							public void handleFailure(OndagoError error) {
								promiseCallback.resolve(null);
							}
						});
					} else {
						promiseCallback.resolve(null);
					}
				} else {
					promiseCallback.resolve(null);
				}
			}
		});

		// The order of the extraction calls is required. The proxy and styles are handed to
		// layers; extractMapLayers inspects the marker streams and layer visibility that
		// extractLayersAndDataStreams created; and the searchable-object subscription needs the
		// streams to exist.
		Promise.all(dataPromise, bannerPromise, openingMessagesPromise).then(new Promise.PromiseThenBlock<List<Void>>() {
			@Override
			public void run(List<Void> result) {
				extractProjectionProxy();
				extractStyles();
				extractLayersAndDataStreams(callback);
				extractMapLayers();
				extractCustomMapActions();
				subscribeToSearchableObjectDataStreams();
				prepareConfigurations();

				// Marks extraction as done. If the first status data has already arrived, success
				// is reported here; otherwise MapObjectStatusObserver reports it when the data
				// comes in.
				mapSpecLoaded = true;

				if (mapObjectStatusLoaded) {
					if (callback != null) {
						callback.handleSuccess();
					}
				}
			}
		});
	}

	/**
	 * Subscriptions are removed first, while extractedMapLayers and extractedDataStreams still
	 * hold the objects that were subscribed to. Then the tile provider, layers and streams are
	 * released and the containers are emptied.
	 */
	@Override
	public void unload() {
		unsubscribeToMapLayersVisibilityAttribute();
		unsubscribeToSearchableObjectDataStreams();

		if (tileProvider != null) {
			tileProvider.close();
		}

		if (extractedLayers != null) {
			for (NewMapControlLayer<?> layer : extractedLayers) {
				layer.unload();
			}
		}

		if (extractedDataStreams != null) {
			for (MapDataStream<?> dataStream : extractedDataStreams) {
				dataStream.unload();
			}
		}

		extractedLayers.clear();
		extractedDataStreams.clear();
		extractedFormsByEvoualaDatasourceIds.clear();
		searchableObjects.clear();
		configurations.clear();
		bitmapRepository.clear();

		if (temporaryAnnotationDataStream != null) {
			temporaryAnnotationDataStream.unload();
		}

		temporaryAnnotationDataStream = null;

		// Observers are detached before unloading so that no subscriber receives changes from a
		// stream being torn down. The same pattern is used for the event, recorder-state and
		// recorded-activity streams.
		if (temporaryShapeDataStream != null) {
			temporaryShapeDataStream.observeChanges().unsubscribeAll();
			temporaryShapeDataStream.unload();
		}

		temporaryShapeDataStream = null;

		if (mapEventDataStream != null) {
			mapEventDataStream.observeChanges().unsubscribeAll();
			mapEventDataStream.unload();
		}

		mapEventDataStream = null;
		// Only the reference is dropped here. The observer itself already unsubscribed from the
		// concentrator after the first status value.
		mapObjectStatusObserver = null;

		// The recorder-state stream is not in extractedDataStreams (only its two filtered streams
		// are), so it is unloaded explicitly here.
		if (gpsRecorderStateDataStream != null) {
			gpsRecorderStateDataStream.observeChanges().unsubscribeAll();
			gpsRecorderStateDataStream.unload();
		}

		if (recordedActivityMapDataStream != null) {
			recordedActivityMapDataStream.observeChanges().unsubscribeAll();
			recordedActivityMapDataStream.unload();
		}
	}

	/**
	 * Reloads every extracted stream unconditionally, unlike refreshData, which reloads streams
	 * only after a successful trail update.
	 */
	@Override
	public void reloadMapDataStreams() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			dataStream.reload();
		}
	}

	/**
	 * Forces a trail update, reloads all streams if that update succeeded, and then refreshes the
	 * status concentrator. The callback receives the freshness data of the most recently updated
	 * active status stream.
	 */
	@Override
	public void refreshData(final MapSpecRefreshCallback callback) {
		// If needs to be updated, update now
		updateEvoualaDataIfRequired(true, new EvoualaDataUpdateCallback() {
			@Override
			public void handleDone(boolean succeeded) {
				List<Promise<Void>> promises = new ArrayList<>();

				if (succeeded) {
					for (MapDataStream<?> dataStream : extractedDataStreams) {
						promises.add(dataStream.reload());
					}
				}

				// inAnyCase runs whether the reloads resolved or failed, so the status refresh
				// happens even after a failed trail update or failed reloads.
				Promise.all(promises).inAnyCase(new Promise.PromiseInAnyCaseBlock<List<Void>>() {
					@Override
					public void run(List<Void> data) {
						for (MapDataStream<?> dataStream : extractedDataStreams) {
							// Only the concentrator whose id matches STATUS_DATA_STREAM_ID is
							// refreshed. extractLayersAndDataStreams creates exactly one such
							// stream, so the callback is normally called once.
							if (dataStream.getId().equals(STATUS_DATA_STREAM_ID) && dataStream instanceof ConcentratorMapDataStream) {
								dataStream.refresh().then(new Promise.PromiseThenBlock() {
									@Override
									public void run(Object result) {
										// These defaults, 0 and false, are what the callback
										// receives when no active status stream exists.
										long lastUpdateTimestamp = 0;
										boolean fromLocalCache = false;
										ConcentratorMapDataStream<?> concentratorDataStream = (ConcentratorMapDataStream<?>) dataStream;

										// Get the latest updated data stream value.
										MapObjectStatusMapDataStream mostRecentUpdatedDataStream = null;

										// Picks the active status child with the greatest
										// lastUpdate, keeping the first on ties. For example,
										// children with lastUpdate 100 (inactive), 300 and 200
										// yield the one at 300.
										for (MapDataStream<?> dataStream : concentratorDataStream.getDataStreams()) {
											if (concentratorDataStream.isDataStreamActive(dataStream.getId()) &&
													dataStream instanceof MapObjectStatusMapDataStream) {
												// Set the variable to the first one met
												if (mostRecentUpdatedDataStream == null) {
													mostRecentUpdatedDataStream = (MapObjectStatusMapDataStream) dataStream;
												} else {
													// And then update if the lastUpdate met is more recent.
													if (mostRecentUpdatedDataStream.getLastUpdate() < ((MapObjectStatusMapDataStream) dataStream).getLastUpdate()) {
														mostRecentUpdatedDataStream = (MapObjectStatusMapDataStream) dataStream;
													}
												}
											}
										}

										// Report back the data.
										if (mostRecentUpdatedDataStream != null) {
											fromLocalCache = mostRecentUpdatedDataStream.isFromLocalCache();
											lastUpdateTimestamp = mostRecentUpdatedDataStream.getLastUpdate();
											handleMapObjectStatusLoadedSuccessfully(fromLocalCache, lastUpdateTimestamp);
										}

										if (callback != null) {
											callback.handleSuccess(fromLocalCache, lastUpdateTimestamp);
										}
									}
								}).error(new Promise.PromiseErrorBlock() {
									@Override
									public void run(OndagoError error) {
										// A failed refresh publishes a failure event and rebuilds
										// the layer-panel entries, so the panel can show the
										// status error message.
										handleMapObjectStatusFailedToLoad(error);

										if (callback != null) {
											callback.handleFailure(error);
										}
									}
								});
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Scans only the top level of extractedDataStreams and returns the first status stream's
	 * lastUpdate. It returns 0 when none is found there.
	 */
	@Override
	public long getMapObjectStatusLastUpdate() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof MapObjectStatusMapDataStream) {
				return ((MapObjectStatusMapDataStream) dataStream).getLastUpdate();
			}
		}

		return 0;
	}

	/**
	 * A map value of 0 means "not set" and falls back to the application configuration. For
	 * example, map 0 and config 86400000 gives 86400000.
	 */
	@Override
	public long getMapObjectStatusWarningDelayBeforeReshowing() {
		long result = map.getMapObjectStatusDoNotAskAgainDelay();

		if (result == 0) {
			result = appConfig.getMapObjectStatusDoNotAskAgainDelay();
		}

		return result;
	}

	@Override
	public long getTilesetDownloadDelayBeforeReshowing() {
		return appConfig.getTilesetDownloadMessageAskAgainDelay();
	}

	/**
	 * Same top-level scan as getMapObjectStatusLastUpdate; false when no status stream is found.
	 */
	@Override
	public boolean isMapObjectStatusLoadedFromLocalCache() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof MapObjectStatusMapDataStream) {
				return ((MapObjectStatusMapDataStream) dataStream).isFromLocalCache();
			}
		}

		return false;
	}

	@Override
	public String getPublisherId() {
		return publisherId;
	}

	@Override
	public String getMapBundleId() {
		return mapBundle.getId();
	}

	@Override
	public String getMapId() {
		return map.getId();
	}

	@Override
	public ProjectionProxy getProjectionProxy() {
		return projectionProxy;
	}

	@Override
	public GenericBitmapRepository getBitmapRepository() {
		return bitmapRepository;
	}

	/**
	 * Converts pixel (0, 0) of the map image to a geographic location through the map projection.
	 * It returns null when there is no projection implementation, which extractProjectionProxy
	 * then passes on to OSMProjectionProxy.
	 */
	@Override
	public Location getTopLeftCorner() {
		if (map == null || map.getProjectionImplementation() == null) {
			return null;
		}

		return map.getProjectionImplementation().pointToLocation(new Point(0, 0));
	}

	/**
	 * Uses the map pixel size as the bottom-right pixel. For example, a 4096 x 2048 map converts
	 * point (4096, 2048).
	 */
	@Override
	public Location getBottomRightCorner() {
		if (map == null || map.getSize() == null || map.getProjectionImplementation() == null) {
			return null;
		}

		return map.getProjectionImplementation().pointToLocation(new Point(map.getSize().getWidth(), map.getSize().getHeight()));
	}

	/**
	 * Without tile detail, the minimum zoom comes from the map minZoom scale, then the initial
	 * zoom, then a fit-to-screen scale. With tile detail, it searches downward from the base zoom
	 * for the first level whose tiles fit the screen.
	 */
	@Override
	public int getMinOSMZoom() {

		MapProjection projection = map.getProjection();
		if (projection == null) {
			return 0;
		}

		MapTileDetail tileDetail = projection.getMapTileDetail();

		if (tileDetail == null) {
			// A positive map minZoom is a zoom scale relative to the base OSM zoom, converted by
			// OSMUtils and rounded to the nearest level.
			if (map.getMinZoom() > 0) {
				return Math.round(OSMUtils.zoomFromZoomScale(map.getMinZoom(), getBaseOSMZoom()));
			}

			Size mapSize = map.getSize();
			if (mapSize == null) {
				// Cannot compute the zoom, the map size is unknown.
				return Math.round(OSMUtils.zoomFromZoomScale(map.getInitialZoom(), getBaseOSMZoom()));
			}

			// Uses the smaller of the width and height ratios between screen and map, so that the
			// whole map can fit at the minimum zoom.
			Size screenSize = environment.deviceScreenSizeInPoints();
			return Math.round(OSMUtils.zoomFromZoomScale(Math.min((screenSize.getWidth() / mapSize.getWidth()), (screenSize.getHeight() / mapSize.getHeight())), getBaseOSMZoom()));
		}

		int result = tileDetail.getBaseZoom();

		// We can deduce the minimum zoom having the size of the map an the absolute bounds of the device screen
		// to find out how many number of tiles we need to display and how many times they need to be divided
		// until they fit in the screen. One level below that zoom is the minimal level of zoom, hence
		// zooming out more won't be possible.
		Size mapSize = map.getSize();
		// With tile detail but no map size, the search cannot run and the minimum zoom is 0.
		if (mapSize == null) {
			return 0;
		}

		Size screenSize = environment.deviceScreenSizeInPoints();

		boolean isOndagoTile = MapTileDetail.MapTileType.ONDAGO.equals(tileDetail.getTileType());
		// Ondago tile sizes are already in points; other tile sizes are divided by the screen
		// scale. For example, 512 at scale 2 gives 256 points.
		double absoluteSquareTileSizeInPoints = isOndagoTile ? tileDetail.getTileSize() : tileDetail.getTileSize() / environment.deviceScreenScale();
		double minLengthInPoints = Math.min(screenSize.getWidth(), screenSize.getHeight());
		// The longest map side, doubled and divided by the screen scale, expressed in tiles. For
		// example, 4096 px at scale 2 with 256-point tiles gives ceil(4096 / 256) = 16.
		double maxLengthInTiles3x = Math.ceil((Math.max(mapSize.getWidth(), mapSize.getHeight()) * 2f / environment.deviceScreenScale()) / absoluteSquareTileSizeInPoints);

		// Worked example with base zoom 16, 16 tiles and a 375-point short screen side: levels 16
		// to 13 give 4096, 2048, 1024 and 512 points; level 12 gives 256 < 375 and stops.
		for (int i=tileDetail.getBaseZoom(); i>=0; i--) {
			result = i;

			double nb3xTiles = i == tileDetail.getBaseZoom() ? maxLengthInTiles3x : Math.ceil(maxLengthInTiles3x / Math.pow(2, tileDetail.getBaseZoom() - i));
			double longestLengthInPoints = nb3xTiles * absoluteSquareTileSizeInPoints;

			// As soon as the tiles fit within the screen, it means we don't need to go lower.
			if (longestLengthInPoints < minLengthInPoints) {
				break;
			}
		}

		// Goes one level below the first fitting level, giving 11 in the example, and floors the
		// result at 0.
		result --;
		if (result < 0) {
			result = 0;
		}

		// If we want to set a minimum zoom scale according to the given map parameter and we obtain 0, take the map minimum zoom
		if (result == 0 && map.getMinZoom() > 0) {
			result = Math.round(OSMUtils.zoomFromZoomScale(map.getMinZoom(), getBaseOSMZoom()));
		}

		return result;
	}

	/**
	 * Example with base zoom 12: a maxZoom scale converting to 18 with tile max 17 gives 17. No
	 * maxZoom gives the tile max, and the result is never below the base zoom.
	 */
	@Override
	public int getMaxOSMZoom() {
		int baseOsmZoom = getBaseOSMZoom();
		int result = 0;

		if (map.getMaxZoom() > 0) {
			result = Math.round(OSMUtils.zoomFromZoomScale(map.getMaxZoom(), baseOsmZoom));
		}

		MapProjection projection = map.getProjection();
		if (projection != null) {
			MapTileDetail tileDetail = projection.getMapTileDetail();
			if (tileDetail != null) {
				// Cap to the tile max zoom level, or use it when no max zoom is set.
				if ((result > tileDetail.getMaxZoom()) || result == 0) {
					result = tileDetail.getMaxZoom();
				}
			}
		}

		if (result < baseOsmZoom) {
			result = baseOsmZoom;
		}

		return result;
	}

	/**
	 * The tile detail base zoom, falling back to 12. All zoom-scale conversions in this class are
	 * relative to this value.
	 */
	@Override
	public int getBaseOSMZoom() {
		MapProjection projection = map.getProjection();
		if (projection != null) {
			MapTileDetail tileDetail = projection.getMapTileDetail();
			if (tileDetail != null) {
				return tileDetail.getBaseZoom();
			}
		}

		return 12;
	}

	@Override
	public String getMapName() {
		return "";
	}

	/**
	 * Priority order: explicit location, default center pixel, initial content offset, then the
	 * centre of the map size. A pixel-based choice yields null when there is no projection
	 * implementation.
	 */
	@Override
	public Location getInitialCenterLocation() {
		Location result;

		if (map.getDefaultCenterLocation() != null) {
			result = map.getDefaultCenterLocation();
		} else if (map.getDefaultCenter() != null) {
			Point defaultCenterPoint = map.getDefaultCenter();
			MapProjectionImpl impl = map.getProjectionImplementation();
			if (impl != null) {
				result = impl.pointToLocation(defaultCenterPoint);
			} else {
				result = null;
			}
		} else if (map.getInitialContentOffset() != null) {
			MapProjectionImpl impl = map.getProjectionImplementation();
			if (impl != null) {
				result = impl.pointToLocation(map.getInitialContentOffset());
			} else {
				result = null;
			}
		} else if (map.getSize() != null) {
			Size mapSize = map.getSize();
			// Midpoint of the map size. For example, 4096 x 2048 converts point (2048, 1024).
			Point centerPoint = new Point(mapSize.getWidth() / 2, mapSize.getHeight() / 2);
			MapProjectionImpl impl = map.getProjectionImplementation();
			if (impl != null) {
				result = impl.pointToLocation(centerPoint);
			} else {
				result = null;
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * A scale of 1, after rounding to one decimal, means 0.25 for Ondago tiles. A scale of 0 or
	 * less on OSM tiles means the base zoom, and every other value converts the scale against the
	 * base zoom.
	 */
	@Override
	public double getInitialOSMZoom() {
		float initialZoom = map.getInitialZoom();
		MapTileDetail tileDetail = null;

		MapProjection projection = map.getProjection();
		if (projection != null) {
			tileDetail = projection.getMapTileDetail();
		}

		// Rounding to one decimal treats nearby values as 1. For example, 0.96 and 1.04 both
		// become 1.0, while 1.05 becomes 1.1.
		if (Math.round(initialZoom * 10f) / 10f == 1f) {
			// For Ondago tiles, use a 0.25 zoom scale when x1 is set as initial zoom
			if (tileDetail != null) {
				if (MapTileDetail.MapTileType.ONDAGO.equals(tileDetail.getTileType())) {
					return OSMUtils.zoomFromZoomScale(0.25f, getBaseOSMZoom());
				}
			}
		} else {
			if (tileDetail != null) {
				// For OSM tiles, set the initial OSM zoom to the base OSM zoom.
				if (initialZoom <= 0f) {
					if (MapTileDetail.MapTileType.OSM.equals(tileDetail.getTileType())) {
						return tileDetail.getBaseZoom();
					}
				}
			}
		}

		// Otherwise convert the initial zoom scale against the OSM base zoom
		return OSMUtils.zoomFromZoomScale(initialZoom, getBaseOSMZoom());
	}

	@Override
	public List<MapLayer> getMapLayers() {
		return extractedMapLayers;
	}

	/**
	 * The bundle setting takes precedence. When it is absent, the suggestion-search flag in the
	 * app config chooses SUGGESTIONS or DEFAULT.
	 */
	@Override
	public MapBundle.MapObjectListMode getMapObjectListMode() {
		MapBundle.MapObjectListMode result = mapBundle.getMapObjectListMode();
		if (result == null) {
			if (appConfig.isUseSuggestionSearch()) {
				result = MapBundle.MapObjectListMode.SUGGESTIONS;
			} else {
				result = MapBundle.MapObjectListMode.DEFAULT;
			}
		}
		return result;
	}

	@Override
	public boolean isShowCalculatedDistance() {
		if (map != null) {
			return map.isShowCalculatedDistance();
		}

		return true;
	}

	@Override
	public com.raldelio.ondagocommon.model.Map.MapObjectSortMethod getSearchableObjectSortMethod() {
		if (map != null) {
			return map.getMapObjectSortMethod();
		}

		return com.raldelio.ondagocommon.model.Map.MapObjectSortMethod.ALPHABETICALLY;
	}

	@Override
	public List<NewMapControlLayer<?>> getLayers() {
		return extractedLayers;
	}

	@Override
	public List<MapAction<?>> getCustomActions() {
		return extractedCustomMapActions;
	}

	@Override
	public List<NewMapControlStyle> getStyles() {
		return extractedStyles;
	}

	@Override
	public List<MapDataStream<?>> getDataStreams() {
		return extractedDataStreams;
	}

	@Override
	public List<SearchableObject> getSearchableObjects() {
		// Returns a snapshot copy taken under the list lock, so callers can iterate it while
		// observers keep modifying the real list.
		return threadSafeGetSearchableObjects();
	}

	@Override
	public List<MapConfiguration> getConfigurations() {
		return configurations;
	}

	@Override
	public Disclaimer getDisclaimer() {
		return map.getDisclaimer();
	}

	@Override
	public LiveMapDataStream<Shape> getTemporaryShapeDataStream() {
		return temporaryShapeDataStream;
	}

	@Override
	public LiveMapDataStream<Annotation> getTemporaryAnnotationDataStream() {
		return temporaryAnnotationDataStream;
	}

	@Override
	public LiveMapDataStream<MapEvent> getMapEventDataStream() {
		return mapEventDataStream;
	}

    @Override
    public GPSRecorderStateMapDataStream getGPSRecorderStateDataStream() {
        return gpsRecorderStateDataStream;
    }

	@Override
	public RecordedActivityMapDataStream getRecordedActivityMapDataStream() {
		return recordedActivityMapDataStream;
	}

    @Override
	public MapElementFactory getMapElementFactory() {
		return mapElementFactory;
	}

	/**
	 * The map's own routing service URL takes precedence over the app config. The result may still
	 * be null when neither defines one.
	 */
	@Override
	public String getThirdPartyOSRMServiceUrl() {
		String result = null;
		if (map != null && map.getThirdPartyORSMServiceUrl() != null) {
			result = map.getThirdPartyORSMServiceUrl();
		}

		if (result == null) {
			result = appConfig.getThirdPartyOSRMServiceUrl();
		}

		return result;
	}

	@Override
	public boolean mustDisplayNbAvailableTrailsMeters() {
		return appConfig.isShowTotalTrailKMIfAvailable();
	}

	@Override
	public double getNbAvailableTrailsMeters() {
		return map != null ? map.getNbMetersOfTrailsAvailable() : 0;
	}

	@Override
	public boolean areZoomControlButtonsVisible() {
		return appConfig.isZoomControlButtonsVisible();
	}

	/**
	 * Collects the opening messages due now: service messages first, then legacy map notifications
	 * whose id is not already collected. Each one must be in its time window and past its
	 * per-bundle display delay.
	 */
	@Override
	public List<Notification> getOpeningNotifications() {
		List<Notification> result = new ArrayList<>();
		long now = System.currentTimeMillis();

		// Load opening messages coming from the map service
		if (map != null && openingMessages != null) {
			for (Notification notification : openingMessages) {
				// Override some fields with the current map parameters
				notification.setMapBundleId(getMapBundleId());
				notification.setMapId(getMapId());

				// Only the "mapOpened", "date" and "dateTime" triggers are shown on opening; other
				// values of getWhen are ignored.
				if ("mapOpened".equals(notification.getWhen()) || "date".equals(notification.getWhen()) || "dateTime".equals(notification.getWhen())) {
					Date startTime = notification.getStartTime();
					Date endTime = notification.getEndTime();

					// A null start means already started. A null end, or an end time of 0, means
					// no end, so the window is open-ended.
					if (startTime == null || startTime.getTime() < now) {
						if (endTime == null || endTime.getTime() > now || endTime.getTime() == 0) {
							// Verify if, according to the last time it was displayed, it has to be displayed
							if (notificationManager.isCustomNotificationDelayExpired(mapBundle.getId(), notification.getId(), notification.getFrequency())) {
								result.add(notification);
							}
						}
					}
				}
			}
		}

		// Load opening messages coming from the legacy parameters
		if (map != null && map.getNotifications() != null) {
			for (Notification notification : map.getNotifications()) {
				// The duplicate check compares only against notifications already accepted into
				// the result. A service message filtered out by its time window does not hide a
				// legacy notification with the same id.
				if (!isContainingNotification(notification.getId(), result)) {
					if ("mapOpened".equals(notification.getWhen()) || "date".equals(notification.getWhen()) || "dateTime".equals(notification.getWhen())) {
						Date startTime = notification.getStartTime();
						Date endTime = notification.getEndTime();

						if (startTime == null || startTime.getTime() < now) {
							if (endTime == null || endTime.getTime() > now || endTime.getTime() == 0) {
								// Verify if, according to the last time it was displayed, it has to be displayed
								if (notificationManager.isCustomNotificationDelayExpired(mapBundle.getId(), notification.getId(), notification.getFrequency())) {
									result.add(notification);
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public MultiValue<String> getCreditsDocumentFileName() {
		if (map != null) {
			return map.getCreditsDocumentFileName();
		}

		return null;
	}

	@Override
	public boolean isOSMBaseMap() {
		if (map != null) {
			MapProjection projection = map.getProjection();
			if (projection != null) {
				MapTileDetail tileDetail = projection.getMapTileDetail();
				if (tileDetail != null) {
					return MapTileDetail.MapTileType.OSM.equals(tileDetail.getTileType());
				}
			}
		}

		return false;
	}

	@Override
	public BannerGroup getBannerGroup() {
		return bannerGroup;
	}

	@Override
	public MapAction<?> getOpeningAction() {
		return openingAction;
	}

	/**
	 * Returns an Evoualá feature detail spec for elements from an Evoualá datasource, or for those
	 * whose datasource has an extracted form, and a plain map-object detail spec otherwise. Any
	 * non-null element that is not a MapObjectMapElement fails with ClassCastException.
	 */
	@Override
	public DetailSpec<?> createDetailSpecForMapElement(MapElement mapElement) {
		if (mapElement != null) {
			MapObjectMapElement mapObjectMapElement = (MapObjectMapElement) mapElement;

			MapObject mapObject = mapObjectMapElement.getMapObject();
			int sourceId = mapObject.getFromEvoualaDatasourceId();
			String datasourceId = mapObject.getDatasourceId();

			// Determine if the data streams contain an Evoualá datasource that matches the object
			// AND the datasource link is an Evoualá datasource, then look for the layer
			// that has this Evouala datasource id. Further than that, we need to find which
			// data stream is linked to this datasource and fill reserved field editions
			// with the datasource properties.
			if (sourceId != -1 || extractedFormsByEvoualaDatasourceIds.get(datasourceId) != null) {
				EvoualaDatasourceMapDataStream dataStream = null;

				if (getDataStreams() != null) {
					if (sourceId != -1) {
						for (MapDataStream<?> mapDataStream : getDataStreams()) {
							if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
								dataStream = (EvoualaDatasourceMapDataStream) mapDataStream;

								// Test if a feature with this identifier exists.
								if (dataStream.getEvoualaDatasourceId() != sourceId || dataStream.findElementById(mapElement.getId()) == null) {
									dataStream = null;
								} else {
									// The form lookup key switches to the matching stream's id,
									// and the stream's display name becomes the object's qualifier
									// label.
									datasourceId = mapDataStream.getId();

									// If found, compute the reserved fields before showing anything
									mapObject.setQualifierLabel(new MultiValue<>(mapDataStream.getDisplayName()));
									updatePropertiesWithReservedFields(mapObjectMapElement, dataStream.getDatasourceFieldsMapping(), false);

									// If the object is flagged as copied (duplicate button)
									if (mapObjectMapElement.getMapObject().getSuggestionComplementaryInfo() != null) {
										// Duplicating images applies only to objects carrying copy
										// information, which is what
										// getSuggestionComplementaryInfo returns for a copied
										// object.
										duplicateImages(mapObjectMapElement, dataStream.getDatasourceFieldsMapping());
									}

									// The first matching stream wins. When none matches,
									// dataStream stays null, no server name is passed and the form
									// lookup uses the original datasource id.
									break;
								}
							}
						}
					}
				}

				Form form = extractedFormsByEvoualaDatasourceIds.get(datasourceId);

				return new EvoualaFeatureDetailSpec(mapObjectMapElement, resourceManager, appConfig, bitmapFactory,
						settingsManager, fileManager, geoJSONService, firebaseManager,
						vslRowFactory, authenticationManager, tokenResolver, formHandlerFactory, form, sourceId, dataStream != null ? dataStream.getServerName() : null, null, null, null);
			}
		}

		// Reached for null elements and for elements that are not Evoualá-linked. A null element
		// produces a detail spec built around null.
		return new MapObjectDetailSpec((MapObjectMapElement) mapElement, publisherId, mapBundle.getId(), map.getId(),
				null, null, resourceManager, appConfig, bitmapFactory, settingsManager, fileManager, firebaseManager,
				authenticationManager, formHandlerFactory, mapBundle.isLockedWithAccessCodes(), tokenResolver);
	}

	@Override
	public boolean canAddData() {
		return appConfig.isAddPOIActionAvailable();
	}

	/**
	 * Passing null routes through the plain MapObjectDetailSpec branch, so the answer follows that
	 * detail spec's rules and not any Evoualá form.
	 */
	@Override
	public boolean isCheckInActionAvailable(boolean addNewFeature) {
		// We create an empty detail spec behind the scene to call the method
		// so the detail spec computation is reused instead of duplicating it here.
		DetailSpec detailSpec = createDetailSpecForMapElement(null);

		return detailSpec.isCheckInActionAvailable(addNewFeature);
	}

	/**
	 * Fills the reserved fields of an element from the first Evoualá stream that holds it.
	 * Elements with sourceId -1 are left untouched.
	 */
	@Override
	public void updateReservedFields(MapElement mapElement, boolean movedFromOriginalLocation) {
		if (mapElement != null) {
			MapObjectMapElement mapObjectMapElement = (MapObjectMapElement) mapElement;

			MapObject mapObject = mapObjectMapElement.getMapObject();
			int sourceId = mapObject.getFromEvoualaDatasourceId();

			// Look for the Evoualá data stream containing this feature
			// and fill reserved field editions with the datasource properties.
			if (sourceId != -1 && getDataStreams() != null) {
				for (MapDataStream<?> mapDataStream : getDataStreams()) {
					if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
						EvoualaDatasourceMapDataStream dataStream = (EvoualaDatasourceMapDataStream) mapDataStream;

						// Test if a feature with this identifier exists.
						if (dataStream.getEvoualaDatasourceId() == sourceId && dataStream.findElementById(mapElement.getId()) != null) {
							// If found, compute the reserved fields before showing anything
							updatePropertiesWithReservedFields(mapObjectMapElement, dataStream.getDatasourceFieldsMapping(), movedFromOriginalLocation);

							break;
						}

					}
				}
			} else {
				return;
			}
		}
	}

	public com.raldelio.ondagocommon.model.Map getMap() {
		return map;
	}

	/**
	 * Writes values into the object's properties under the identifiers that tokenResolver extracts
	 * from each reserved-field mapping. Boolean feedback fields are written only when the property
	 * is absent, while id and user fields overwrite the existing value.
	 */
	private void updatePropertiesWithReservedFields(MapObjectMapElement mapObjectMapElement,
													List<DatasourceFieldMapping> datasourceFieldsMapping, boolean movedFromOriginalLocation) {
		MapObject.SuggestionCreationStructure copiedObjectInformation =
				mapObjectMapElement.getMapObject().getSuggestionComplementaryInfo();

		JSONMap properties = mapObjectMapElement.getMapObject().getProperties();

		for (DatasourceFieldMapping mapping : datasourceFieldsMapping) {
			MultiValue<String> locValue = new MultiValue<>();
			MultiValue<Serializable> actualValue = new MultiValue<>();
			List<String> identifiers;

			switch (mapping.getReservedField()) {
				case DATA_DELETION_FEEDBACK:
					// Absolutely always apply a value when the "reserved" field is found.
					locValue = mapping.getValue();
					if (locValue != null) {
						for (String key : locValue.keySet()) {
							identifiers = tokenResolver.extractTokens(locValue.get(key));
							if (identifiers != null) {
								for (String identifier : identifiers) {
									if (properties.get(identifier) == null) {
										properties.put(identifier, copiedObjectInformation != null ? copiedObjectInformation.closed : false);
									}
								}
							}
						}

						// Resetting to an empty MultiValue makes the shared write loop below skip
						// this mapping, because its values were already written above.
						locValue = new MultiValue<>();
					}
					break;
				case DATASOURCE_ID:
					// Absolutely always apply a value when the "reserved" field is found.
					locValue = mapping.getValue();
					if (locValue != null) {
						for (String key : locValue.keySet()) {
							// Fills one value per language key of the mapping. A non-copied object
							// yields null, which the write loop below skips, so the property keeps
							// its current value.
							actualValue.set(key, copiedObjectInformation != null ? copiedObjectInformation.datasourceId : null);
						}
					}
					break;
				case MODIFIED_BY:
					// Apply the authenticated user identifier when available.
					String userId = authenticationManager.getAuthenticatedUser().getUID();
					if (userId != null) {
						locValue = mapping.getValue();
						if (locValue != null) {
							for (String key : locValue.keySet()) {
								actualValue.set(key, userId);
							}
						}
					}
					break;
				case COPIED_DATA_FEEDBACK:
					// Absolutely always apply a value when the "reserved" field is found.
					locValue = mapping.getValue();
					if (locValue != null) {
						for (String key : locValue.keySet()) {
							actualValue.set(key, copiedObjectInformation != null ? copiedObjectInformation.idCopiedObject : null);
						}
					}
					break;
				case MOVED_FROM_ORIGINAL_LOCATION:
					// This value is only applied when explicitly set to true.
					if (movedFromOriginalLocation) {
						locValue = mapping.getValue();
						if (locValue != null) {
							for (String key : locValue.keySet()) {
								identifiers = tokenResolver.extractTokens(locValue.get(key));
								if (identifiers != null) {
									for (String identifier : identifiers) {
										if (properties.get(identifier) == null) {
											properties.put(identifier, movedFromOriginalLocation);
										}
									}
								}
							}

							locValue = new MultiValue<>();
						}
					}
					break;
			}

			// Shared write loop: for each language key, every extracted token receives that key's
			// value. For example, an "en" mapping whose tokens are a and b with value 42 sets both
			// a and b to 42; a null value writes nothing.
			if (locValue != null) {
				for (String key : locValue.keySet()) {
					identifiers = tokenResolver.extractTokens(locValue.get(key));
					Serializable value = actualValue.get(key);

					if (value != null && identifiers != null) {
						for (String identifier : identifiers) {
							properties.put(identifier, value);
						}
					}
				}
			}
		}
	}

    private void duplicateImages(MapObjectMapElement mapObjectMapElement, List<DatasourceFieldMapping> fieldsMapping) {
        JSONMap properties = mapObjectMapElement.getMapObject().getProperties();

        for (DatasourceFieldMapping mapping : fieldsMapping) {
            if (mapping.getType().equals(DatasourceFieldMapping.Type.IMAGES)) {
                MultiValue<String> loc = mapping.getValue();

                if (loc != null) {
                    for (String key : loc.keySet()) {
                        List<String> identifiers = tokenResolver.extractTokens(loc.get(key));

                        for (final String identifier : identifiers) {
                            String existgingImageIdentifier = (String) properties.get(identifier);

                            if (existgingImageIdentifier != null && !existgingImageIdentifier.startsWith("bitmap://")) {
                                final String newImageIdentifier = "bitmap://" + UUID.randomUUID().toString();
                                final GenericBitmap bitmap = bitmapFactory.createFromUrl(existgingImageIdentifier, 0, 0, false, true, null);

								// The download is asynchronous, so the property keeps the remote
								// identifier until the load succeeds. A failed load leaves it
								// unchanged.
								bitmap.asyncLoad(new GenericBitmap.LoadedCallback() {
									@Override
									public void handleSuccess() {
										bitmap.asyncLoad(null);

										// The asset is saved before the property is switched, so
										// the new identifier always points to stored bytes.
										assetManager.saveLocalAsset(newImageIdentifier, bitmap.toByteArray());
										properties.put(identifier, newImageIdentifier);
									}

									@Override
									public void handleFailure(OndagoError error) {
										// If an error occured, nothing to do
									}
								});
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Ondago tiles use OndagoProjectionProxy with their tile size and base zoom; a projection
	 * without tile detail uses it with 256 and the default base zoom. Any other case, including
	 * OSM tiles or no projection, falls through to OSMProjectionProxy with the corner locations.
	 */
	private void extractProjectionProxy() {
		if (map != null) {
			MapProjection projection = map.getProjection();
			if (projection != null) {
				MapTileDetail tileDetail = projection.getMapTileDetail();
				if (tileDetail != null) {
					if (MapTileDetail.MapTileType.ONDAGO.equals(tileDetail.getTileType())) {
						projectionProxy = new OndagoProjectionProxy(map.getProjectionImplementation(), tileDetail.getTileSize(), tileDetail.getBaseZoom(), map.getSize(), 256);
					}
				} else {
					projectionProxy = new OndagoProjectionProxy(map.getProjectionImplementation(), 256, getBaseOSMZoom(), map.getSize(), 256);
				}
			}
		}

		if (projectionProxy == null) {
			projectionProxy = new OSMProjectionProxy(map.getProjectionImplementation(), getTopLeftCorner(), getBottomRightCorner(), getBaseOSMZoom(), map.getSize());
		}
	}

	/**
	 * Wraps each map style for the map control, sharing the bitmap repository and converting zoom
	 * levels against the base OSM zoom.
	 */
	private void extractStyles() {
		if (map != null) {
			if (map.getStyles() != null) {
				for (MapStyle style : map.getStyles()) {
					MapStyleNewMapControlStyle mapNewMapControlStyle = new MapStyleNewMapControlStyle(style, bitmapRepository, getBaseOSMZoom());
					extractedStyles.add(mapNewMapControlStyle);
				}
			}
		}
	}

	/**
	 * Builds, in order: the base tile or image layer, the tileset stream, the element factory, the
	 * event and status streams, the datasource streams, the per-layer shape and annotation streams
	 * and layers, then the routing, recorded-activity, shared-location and temporary streams, and
	 * finally reorders the layers.
	 */
	private void extractLayersAndDataStreams(final MapSpecCallback callback) {
		if (tileProvider != null) {
			// 256 is used unless the tile detail gives its own tile size.
			int tileSize = 256;

			if (map != null) {
				MapProjection projection = map.getProjection();
				if (projection != null) {
					MapTileDetail tileDetail = projection.getMapTileDetail();
					if (tileDetail != null) {
						tileSize = tileDetail.getTileSize();
					}
				}
			}

			// Whether tiles going beyond the edge of the extent may be clipped.
			boolean clipOutsideExtentTilesAllowed = appConfig.isClipOutsideExtentTilesAllowed();

			// Whether the map uses Ondago tiles.
			boolean isOndagoTile = map.getProjection() != null && map.getProjection().getMapTileDetail() != null
					&& MapTileDetail.MapTileType.ONDAGO.equals(map.getProjection().getMapTileDetail().getTileType());

			// A tile provider takes precedence over a background image. The raster layer is
			// flagged as the base map.
			RasterTileLayer rasterTileLayer = new RasterTileLayer("tiles", tileProvider, httpServer, bitmapFactory, tileSize, projectionProxy, featureAvailabilityManager, asyncManager, getBaseOSMZoom(), map.getSize(), clipOutsideExtentTilesAllowed, isOndagoTile);
			rasterTileLayer.setBaseMap(true);
			extractedLayers.add(rasterTileLayer);
		} else if (map.getImageFilename() != null) {
			// The image path is chosen for the content language, with the "default" key as
			// fallback. A missing bitmap simply leaves the map without a background layer.
			String thePath = map.getImageFilename().get(settingsManager.getContentDisplayLanguage(), "default");
			GenericBitmap backgroundImage = bitmapFactory.createFromLocalFile(thePath, true);

			if (backgroundImage != null) {
				ImageLayer imageLayer = new ImageLayer("background_image", projectionProxy, asyncManager, backgroundImage, new Point(0, 0), new Point(map.getSize().getWidth(), map.getSize().getHeight()));
				extractedLayers.add(imageLayer);
			}
		}

		if (map == null) {
			return;
		}

		int baseZoom = getBaseOSMZoom();

		MapProjection projection = map.getProjection();
		if (projection != null) {
			MapTileDetail tileDetail = projection.getMapTileDetail();

			if (tileDetail != null) {
				if ((tileDetail.getAvailableTilesets() != null) && (tileDetail.getAvailableTilesets().size() > 0)) {
					// The tileset stream is added only when the tile detail lists at least one
					// tileset.
					TilesetDataStream tilesetsDataStream = new TilesetDataStream("id", mapService, tileDetail.getAvailableTilesets(), mapBundle.getId(), map.getId(), 0, asyncManager);
					extractedDataStreams.add(tilesetsDataStream);
				}
			}
		}

        mapElementFactory = new MapElementFactory(resourceManager, numberFactory, featureFactory, settingsManager.getContentDisplayLanguage(), baseZoom, map.getProjectionImplementation(), mapObjectService);
		// The event stream is created here, so any status result arriving earlier finds it null
		// and is not published.
		mapEventDataStream = new LiveMapDataStream<>("mapEvents", true, true, 0, asyncManager);

		// Concentrator that merges one child stream per Evoualá status. Children can be switched
		// on or off, and refreshData and the status observer both rely on it.
		ConcentratorMapDataStream<MapObjectStatus> statusDataStream = new ConcentratorMapDataStream<>(STATUS_DATA_STREAM_ID, 0, asyncManager, true, false);

		// One status data stream per Evoualá status, active according to the visibility
		// of the map layers linked to that status.
		List<EvoualaStatus> statuses = map.getEvoualaStatuses();
		if (statuses != null && statuses.size() > 0) {
			List<MapLayer> allMapLayers = map.getMapLayers();

			for (EvoualaStatus evoualaStatus : statuses) {
				// Each load draws a new random child id. The visibility observer below captures it
				// so that it can toggle the right child.
				final String dataStreamId = "status_" + UUID.randomUUID().toString();

				statusDataStream.addDataStream(new MapObjectStatusMapDataStream(dataStreamId, mapObjectStatusService, featureAvailabilityManager, networkManager, publisherId, mapBundle.getId(), map, evoualaStatus, new MapObjectStatusMapDataStream.MapObjectStatusLoadedCallback() {
					@Override
					public void handleSuccess(boolean cachedData, long lastDataUpdateTimestamp) {
						handleMapObjectStatusLoadedSuccessfully(cachedData, lastDataUpdateTimestamp);
					}

					@Override
					public void handleFailure(OndagoError error) {
						handleMapObjectStatusFailedToLoad(error);
					}
				}, 0, asyncManager));

				if (allMapLayers != null) {
					for (MapLayer mapLayer : allMapLayers) {
						if (evoualaStatus.equals(mapLayer.getEvoualaStatus())) {
							// Keeps the status child active exactly while its linked layer is
							// shown: hidden=true switches it off. The immediate call below applies
							// the current state, because the observer reacts only to later
							// changes.
							mapLayer.subscribe(new BaseObserver<ObjectData<?, ?>>() {
								@Override
								public void next(ObjectData<?, ?> item) {
									super.next(item);

									if ("hidden".equals(item.getFieldName())) {
										statusDataStream.setDataStreamActive(dataStreamId, !(Boolean) item.getNewValue());
									}
								}
							});

							statusDataStream.setDataStreamActive(dataStreamId, !mapLayer.isHidden());
						}
					}

				}
			}
		}

		// The observer subscribes to the concentrator in its constructor, so the first status data
		// after this point triggers extractMapLayers and the load rendezvous.
		mapObjectStatusObserver = new MapObjectStatusObserver(callback, statusDataStream);

		extractedDataStreams.add(statusDataStream);

		// Without any Evoualá status, fall back to a single default status data stream.
		if (!statusDataStream.hasDataStreams()) {
			statusDataStream.addDataStream(new MapObjectStatusMapDataStream("status_" + UUID.randomUUID().toString(), mapObjectStatusService, featureAvailabilityManager, networkManager, publisherId, mapBundle.getId(), map, null, new MapObjectStatusMapDataStream.MapObjectStatusLoadedCallback() {
				@Override
				public void handleSuccess(boolean cachedData, long lastDataUpdateTimestamp) {
					handleMapObjectStatusLoadedSuccessfully(cachedData, lastDataUpdateTimestamp);
				}

				@Override
				public void handleFailure(OndagoError error) {
					handleMapObjectStatusFailedToLoad(error);
				}
			}, 0, asyncManager));
		}

		if (map.getDatasources() != null) {
			for (Datasource datasource : map.getDatasources()) {
				// Null entries returned by the base class are skipped, so extractedDataStreams
				// never holds null.
				List<MapDataStream<?>> createdDataStreams = createDataStreamsForDatasource(datasource, statusDataStream, projectionProxy, mapElementFactory, bitmapRepository, map, mapBundle.getId(), proj4);
				for (MapDataStream<?> dataStream : createdDataStreams) {
					if (dataStream != null) {
						extractedDataStreams.add(dataStream);
					}
				}
			}
		}

		if (map.getObjects() != null) {
			int shapesSign = 0;
			// Only top-level objects of type "layer" are processed. Non-Mapbox layers get a
			// running suffix, so "trails" then "roads" become "trails_0" and "roads_1", which
			// keeps derived stream and layer ids distinct.
			for (MapObject mapObject : findAllLayers(map.getObjects())) {
				if (!mapObject.isMapboxStyle()) {  // Mapbox style objects keep their identifier
					mapObject.setId(mapObject.getId() + "_" + shapesSign);
					shapesSign++;
				}

				String dataStreamBaseId = mapObject.getId();

				if (mapObject.getDatasourceId() != null) {
					Datasource datasource = findDatasourceById(mapObject.getDatasourceId());

					if (datasource != null) {
						// The base class receives the live stream, layer and searchable-object
						// lists and may add to them directly, besides returning extra layers.
						List<NewMapControlLayer<?>> createdLayers = createLayersForDatasource(projectionProxy, bitmapRepository, dataStreamBaseId, datasource, mapObject, isMapContainingStatusLayer(), map, extractedDataStreams, extractedLayers, searchableObjects);

						for (NewMapControlLayer<?> layer : createdLayers) {
							if (layer != null) {
								this.extractedLayers.add(layer);
							}
						}

						if (datasource.getType().equals(Datasource.Type.EVOUALA_DATASOURCE)) {
							Form form = formService.buildFormFromEvoualaDatasourceFieldsMapping(datasource.getFieldsMapping());

							if (form != null) {
								// Attach templates to know how to represent the objects.
								form.setEvoualaTitleTemplate(datasource.getTitleTemplate());
								form.setEvoualaDescriptionTemplate(datasource.getDescriptionTemplate());

								extractedFormsByEvoualaDatasourceIds.put(datasource.getId(), form);
							}
						}

					}
				}

				// Builds the child elements once. The same list feeds the searchable objects and
				// both the shape and annotation streams of this layer.
				List<MapElement> allMapElements = mapElementFactory.createFor(mapObject.getChildren(), false, getStatusDefaultVisibility(), true, bitmapRepository, projectionProxy, true);

				List<SearchableObject> newObjects = buildSearchableObjectsForLayer(mapObject, allMapElements);
				initializeSearchableObjectsVisibilityAttribute(getMapBundleId(), getMapId(), newObjects);
				threadSafeAddToSearchableObjects(newObjects, false);

				if (containsMapObjectType(mapObject, "path")) {
					// The value 10 is passed only when computed sources are enabled, the device is
					// old and the proxy can index by tile; otherwise -1 is passed.
					FromOMBShapeMapDataStream dataStream = new FromOMBShapeMapDataStream(dataStreamBaseId + "_shapes", allMapElements, accessCodeManager, map.getProjectionImplementation(), statusDataStream, map, mapElementFactory, featureAvailabilityManager, appConfig.isUseMapComputedSources() && environment.isOldDevice() && projectionProxy.canIndexByTile() ? 10 : -1, environment.isOldDevice(), getStatusDefaultVisibility(), bitmapRepository, projectionProxy, authenticationManager, 0, asyncManager);
					extractedDataStreams.add(dataStream);

					// Selected shapes live in their own stream so that the selected style layer
					// can draw them separately. reorderLayers moves that layer after all the other
					// shape layers.
					LiveMapDataStream<Shape> liveSelectedDataStream = new LiveMapDataStream<>(dataStreamBaseId + "_selectedShapes", false, false, 0, asyncManager);
					extractedDataStreams.add(liveSelectedDataStream);

					ShapeLayer shapeLayer = new ShapeLayer(dataStreamBaseId + "_shapes", dataStream, liveSelectedDataStream, ShapeLayer.NORMAL_STYLE, projectionProxy, null, mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(), mapObject.getStatusStylePredicates(), getStyles(), mapObject, asyncManager, false, mapObject.getSymbolStylePredicate());
					extractedLayers.add(shapeLayer);

					// With a status layer in the map, two layers share the shape stream, and
					// exactly one of them is visible according to the saved status visibility.
					if (isMapContainingStatusLayer()) {
						ShapeLayer statusShapeLayer = new ShapeLayer(dataStreamBaseId + "_statusVisibleShapes", dataStream, liveSelectedDataStream, ShapeLayer.STATUS_VISIBLE_STYLE, projectionProxy, null, mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(), mapObject.getStatusStylePredicates(), getStyles(), mapObject, asyncManager, false, mapObject.getSymbolStylePredicate());
						statusShapeLayer.setProcessDataFromStream(true);
						extractedLayers.add(statusShapeLayer);

						// Show either the status layer or the normal one, depending on the status visibility
						boolean statusVisible = super.getStatusVisibility(null, getMapBundleId(), getMapId());
						shapeLayer.setVisible(!statusVisible);
						statusShapeLayer.setVisible(statusVisible);
					}

					ShapeLayer liveSelectedShapeLayer = new ShapeLayer(dataStreamBaseId + "_selectedShapes", liveSelectedDataStream, null, ShapeLayer.SELECTED_STYLE, projectionProxy, null, mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(), mapObject.getStatusStylePredicates(), getStyles(), mapObject, asyncManager, false, mapObject.getSymbolStylePredicate());
					extractedLayers.add(liveSelectedShapeLayer);

					// Markers derive from the shape stream and inherit the layer's datasource
					// filter. extractMapLayers later checks for these streams to add the marker
					// entries to the layer panel.
					extractDistanceMarkersDataStreamAndLayer(dataStream, mapObject, mapObject.getDatasourceFilterPredicate());
					extractLabelMarkersDataStreamAndLayer(dataStream, mapObject, mapObject.getDatasourceFilterPredicate());
				}

				if (containsMapObjectType(mapObject, "point")) {
					FromOMBAnnotationMapDataStream dataStream = new FromOMBAnnotationMapDataStream(dataStreamBaseId + "_annotations", allMapElements, accessCodeManager, featureAvailabilityManager, statusDataStream, map, appConfig.isUseMapComputedSources() && environment.isOldDevice() && projectionProxy.canIndexByTile() ? 10 : -1, authenticationManager, 0, asyncManager);
					AnnotationLayer annotationLayer = new AnnotationLayer(dataStreamBaseId + "_annotations", dataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(), mapObject.getStatusStylePredicates(), getStyles(), mapObject, asyncManager, true);
					extractedDataStreams.add(dataStream);
					extractedLayers.add(annotationLayer);

					if (isMapContainingStatusLayer()) {
						AnnotationLayer statusAnnotationLayer = new AnnotationLayer(dataStreamBaseId + "_statusVisibleAnnotations", dataStream, null, AnnotationLayer.STATUS_VISIBLE_STYLE, projectionProxy, null, mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(), mapObject.getStatusStylePredicates(), getStyles(), mapObject, asyncManager, true);
						statusAnnotationLayer.setProcessDataFromStream(true);

						// The status layer follows the status visibility
						boolean statusVisible = super.getStatusVisibility(null, getMapBundleId(), getMapId());
						statusAnnotationLayer.setVisible(statusVisible);
						extractedLayers.add(statusAnnotationLayer);
					}
				}
			}
		}

		// Vector-tile datasources for the map engine get forms too, so their features can open an
		// Evoualá detail spec through the datasource-id lookup.
		if (map.getDatasourcesForMapEngine() != null) {
			for (Datasource datasource : map.getDatasourcesForMapEngine()) {
				if (datasource.getType().equals(Datasource.Type.VECTOR_TILES)) {
					Form form = formService.buildFormFromEvoualaDatasourceFieldsMapping(datasource.getFieldsMapping());

					if (form != null) {
						// Attach templates to know how to represent the objects.
						form.setEvoualaTitleTemplate(datasource.getTitleTemplate());
						form.setEvoualaDescriptionTemplate(datasource.getDescriptionTemplate());

						extractedFormsByEvoualaDatasourceIds.put(datasource.getId(), form);
					}
				}
			}
		}

		// Routing runs first because it uses insertLayerBeforeFirst against the layers built so
		// far. The later groups append after the last layer of their kind, and reorderLayers runs
		// last.
		extractRoutingDataStreamsAndLayers(baseZoom);
		extractRecordedActivitiesDataStreamsAndLayers();
		extractShareLocationsDataStreamsAndLayers();
		extractTemporaryDataStreamsAndLayers();

		reorderLayers();
	}

	private void extractDistanceMarkersDataStreamAndLayer(MapDataStream<Shape> dataStream, MapObject mapObject, Predicate datasourceFilterPredicate) {
		super.extractDistanceMarkersDataStreamAndLayer(bitmapRepository, projectionProxy, map, dataStream, mapObject, datasourceFilterPredicate, extractedDataStreams, extractedLayers);
	}

	private void extractLabelMarkersDataStreamAndLayer(MapDataStream<Shape> dataStream, MapObject mapObject, Predicate datasourceFilterPredicate) {
		super.extractLabelMarkersDataStreamAndLayer(bitmapRepository, projectionProxy, map, dataStream, mapObject, datasourceFilterPredicate, extractedDataStreams, extractedLayers);
	}

	/**
	 * Splits one route stream into shape and annotation streams using instanceof filters. Only the
	 * filtered streams are registered, and the whole group exists only when routing is activated.
	 */
	private void extractRoutingDataStreamsAndLayers(int baseZoom) {
		if (appConfig.isRoutingActivated()) {
			RouteMapDataStream initialRouteDataStream = new RouteMapDataStream("route", resourceManager, numberFactory, bitmapFactory, bitmapRepository, map.getProjectionImplementation(), featureFactory, settingsManager.getContentDisplayLanguage(), baseZoom, projectionProxy, mapObjectService, 0, asyncManager);
			FilterMapDataStream<MapElement, Shape> routePathDataStream = (FilterMapDataStream<MapElement,Shape>) UnsafeCastUtils.cast(new FilterMapDataStream<>("route_path", initialRouteDataStream, new FilterMapDataStream.Filter<MapElement>() {
				@Override
				public boolean canIncludeValue(MapElement value) {
					return value instanceof Shape;
				}
			}, 0, asyncManager));

			FilterMapDataStream<MapElement, Annotation> routeAnnotationDataStream = (FilterMapDataStream<MapElement,Annotation>) UnsafeCastUtils.cast(new FilterMapDataStream<>("route_waypoints", initialRouteDataStream, new FilterMapDataStream.Filter<MapElement>() {
				@Override
				public boolean canIncludeValue(MapElement value) {
					return value instanceof Annotation;
				}
			}, 0, asyncManager));

			ShapeLayer routeShapeLayer = new ShapeLayer("route_path", routePathDataStream, null, ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
			AnnotationLayer routeAnnotationLayer = new AnnotationLayer("route_waypoints", routeAnnotationDataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, true);

			extractedDataStreams.add(routePathDataStream);
			extractedDataStreams.add(routeAnnotationDataStream);

			// The route path goes before the first existing shape layer in the list, while the
			// waypoints go after the last annotation layer.
			insertLayerBeforeFirst(routeShapeLayer);
			insertLayerAfterLast(routeAnnotationLayer);
		}
	}

	private void extractRecordedActivitiesDataStreamsAndLayers() {
		recordedActivityMapDataStream = new RecordedActivityMapDataStream("recordedActivity", featureFactory, bitmapFactory, bitmapRepository, resourceManager, recordedActivityService, authenticationManager, getMapBundleId(), map.getId(), null, bitmapFactory.createFromResource(FromOMBMapSpecResources.RECORDED_ACTIVITIES_ICON), projectionProxy, 0, asyncManager);
		// Newly published recorded-activity searchable objects get their visibility attribute set
		// up as soon as they are emitted.
		recordedActivityMapDataStream.observeSearchableObjects().subscribe(new BaseObserver<List<SearchableObject>>() {
			@Override
			public void next(List<SearchableObject> newObjects) {
				initializeSearchableObjectsVisibilityAttribute(getMapBundleId(), getMapId(), newObjects);
			}
		});

		// The extra true and false arguments differ from the routing filters, which use the
		// shorter constructor.
		FilterMapDataStream<MapElement, Shape> recordedActivityShapeDataStream = (FilterMapDataStream<MapElement,Shape>) UnsafeCastUtils.cast(new FilterMapDataStream<>("recordedActivityShapes", true, false, recordedActivityMapDataStream, new FilterMapDataStream.Filter<MapElement>() {
			@Override
			public boolean canIncludeValue(MapElement value) {
				return (value instanceof Shape);
			}
		}, 0, asyncManager));
		FilterMapDataStream<MapElement, Annotation> recordedActivityAnnotationDataStream = (FilterMapDataStream<MapElement,Annotation>) UnsafeCastUtils.cast(new FilterMapDataStream<>("recordedActivityAnnotations", true, false, recordedActivityMapDataStream, new FilterMapDataStream.Filter<MapElement>() {
			@Override
			public boolean canIncludeValue(MapElement value) {
				return (value instanceof Annotation);
			}
		}, 0, asyncManager));

		LiveMapDataStream<Shape> liveRecActSelectedDataStream = new LiveMapDataStream<>("recordedActivitySelectedShapes", false, false, 0, asyncManager);

		ShapeLayer recordedActivityShapeLayer = new ShapeLayer("recordedActivityShapes", recordedActivityShapeDataStream, liveRecActSelectedDataStream, ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
		ShapeLayer recordedActivitySelectedShapeLayer = new ShapeLayer("recordedActivitySelectedShapes", liveRecActSelectedDataStream, null, ShapeLayer.SELECTED_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
		AnnotationLayer recordedActivityAnnotationLayer = new AnnotationLayer("recordedActivityAnnotations", recordedActivityAnnotationDataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false);

		extractedDataStreams.add(recordedActivityMapDataStream);
		extractedDataStreams.add(recordedActivityShapeDataStream);
		extractedDataStreams.add(liveRecActSelectedDataStream);
		extractedDataStreams.add(recordedActivityAnnotationDataStream);

		insertLayerAfterLast(recordedActivityShapeLayer);
		insertLayerAfterLast(recordedActivitySelectedShapeLayer);
		insertLayerAfterLast(recordedActivityAnnotationLayer);

        // The recorder-state source stream is kept in a field but not registered; only its
        // filtered shape and annotation streams are added to extractedDataStreams.
        gpsRecorderStateDataStream = new GPSRecorderStateMapDataStream("gpsRecorderState", bitmapFactory, bitmapRepository, featureFactory, projectionProxy, gpsManager, 0, asyncManager);

        FilterMapDataStream<MapElement, Shape> gpsRecorderStateShapeDataStream = (FilterMapDataStream<MapElement, Shape>) UnsafeCastUtils.cast(new FilterMapDataStream<>("gpsRecorderStateShapes", gpsRecorderStateDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return (value instanceof Shape);
            }
        }, 0, asyncManager));

        FilterMapDataStream<MapElement, Annotation> gpsRecorderStateAnnotationDataStream = (FilterMapDataStream<MapElement,Annotation>) UnsafeCastUtils.cast(new FilterMapDataStream<>("gpsRecorderStateAnnotations", gpsRecorderStateDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return (value instanceof Annotation);
            }
        }, 0, asyncManager));

        ShapeLayer gpsRecorderStateShapeLayer = new ShapeLayer("gpsRecorderStateShapes", gpsRecorderStateShapeDataStream, null, ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
        AnnotationLayer gpsRecorderStateAnnotationLayer = new AnnotationLayer("gpsRecorderStateAnnotations", gpsRecorderStateAnnotationDataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, true);

        extractedDataStreams.add(gpsRecorderStateShapeDataStream);
        extractedDataStreams.add(gpsRecorderStateAnnotationDataStream);

        insertLayerAfterLast(gpsRecorderStateShapeLayer);
        insertLayerAfterLast(gpsRecorderStateAnnotationLayer);
	}

	/**
	 * Keeps one "searchable_shared_locations" group in the searchable list, placed first, holding
	 * one child per shared-location annotation. The group is removed when no shared locations
	 * remain.
	 */
	private void extractShareLocationsDataStreamsAndLayers() {
		final ShareLocationMapDataStream sharedLocationMapDataStream = new ShareLocationMapDataStream("sharedLocations", map.getId(), shareLocationManager, bitmapFactory, bitmapRepository, settingsManager, resourceManager, featureFactory, getBaseOSMZoom(), projectionProxy, 0, asyncManager);
		sharedLocationMapDataStream.observeChanges().subscribe(new BaseObserver<List<Annotation>>() {
			@Override
			public void next(List<Annotation> data) {
				synchronized (FromOMBMapSpec.this.searchableObjects) {
				// Works on a copy and then replaces the shared list's contents under the same
				// lock, so readers never see a half-updated list.
				List<SearchableObject> searchableObjects = new ArrayList<>(getSearchableObjects());
				SharedLocationsSearchableObject searchableGroup = null;

				for (SearchableObject searchableObject : searchableObjects) {
					if ("searchable_shared_locations".equals(searchableObject.getId()) && searchableObject instanceof SharedLocationsSearchableObject) {
						searchableGroup = (SharedLocationsSearchableObject) searchableObject;
						break;
					}
				}

				if (data != null && data.size() != 0) {
					if (searchableGroup == null) {
						searchableGroup = new SharedLocationsSearchableObject(bitmapFactory.createFromResource(FromOMBMapSpecResources.SHARED_LOCATIONS_ICON));
						if (searchableObjects.size() == 0) {
							searchableObjects.add(searchableGroup);
						} else {
							searchableObjects.add(0, searchableGroup);
						}
					}

					List<SearchableObject> children = new ArrayList();
					for (Annotation annotation : data) {
						MapElementSearchableObject searchableObject = new MapElementSearchableObject(annotation);
						// New children inherit a hidden group's state, so hiding the group also
						// hides locations that arrive later.
						if (!searchableGroup.isVisible()) {
							searchableObject.setVisible(false);
						}
						children.add(searchableObject);
					}

					searchableGroup.setChildren(children);
				} else {
					if (searchableGroup != null) {
						searchableObjects.remove(searchableGroup);
					}
				}

				synchronized (FromOMBMapSpec.this.searchableObjects) {
					FromOMBMapSpec.this.searchableObjects.clear();
				}

				threadSafeAddToSearchableObjects(searchableObjects, false);
				}

				super.next(data);
			}
		});
		extractedDataStreams.add(sharedLocationMapDataStream);

		AnnotationLayer sharedLocationAnnotationLayer = new AnnotationLayer("sharedLocations", sharedLocationMapDataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false);
		insertLayerAfterLast(sharedLocationAnnotationLayer);
	}

	/**
	 * Empty live streams that callers fill through the getters. Their layers are appended after
	 * the last layer of each kind.
	 */
	private void extractTemporaryDataStreamsAndLayers() {
		temporaryShapeDataStream = new LiveMapDataStream<>("temporaryShapes", false, false, 0, asyncManager);
		extractedDataStreams.add(temporaryShapeDataStream);

		temporaryAnnotationDataStream = new LiveMapDataStream<>("temporaryAnnotations", false, false, 0, asyncManager);
		extractedDataStreams.add(temporaryAnnotationDataStream);

		ShapeLayer temporaryShapeLayer = new ShapeLayer("temporaryShapes", temporaryShapeDataStream, null, ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
		AnnotationLayer temporaryAnnotationLayer = new AnnotationLayer("temporaryAnnotations", temporaryAnnotationDataStream, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, true);

		insertLayerAfterLast(temporaryShapeLayer);
		insertLayerAfterLast(temporaryAnnotationLayer);
	}

	/**
	 * Rebuilds the layer-panel entries on every call: at load, after the first status data and
	 * after a status failure. Later calls first drop the old visibility subscriptions; only the
	 * first call sets the initial status-layer visibility.
	 */
	private void extractMapLayers() {
		if (extractedMapLayers.size() > 0) {
			unsubscribeToMapLayersVisibilityAttribute();
		} else {
			// At first load only, the initial visibility of the status map layers is set.
			setStatusMapLayerInitialVisibility(getMapBundleId(), getMapId());
		}

		extractedMapLayers.clear();

		if (map != null) {
			// First add the map layers taken from the map "mapLayers" structure.
			if (map.getMapLayers() != null) {
				// Map-defined layers come first, then one entry per object shown in the layers
				// panel, then the marker entries and the extra trail-length or status-error entry.
				extractedMapLayers.addAll(map.getMapLayers());

				setStatusMapLayerVisibility(getMapBundleId(), getMapId());
			}

			// Then add the one based on "regular" map objects (e.g. the "toggle visibility" property).
			List<MapObject> allObjects = new ArrayList<>();
			if (map.getObjects() != null) {
				allObjects.addAll(map.getObjects());
			}

			if (map.getObjectsForMapEngine() != null) {
				allObjects.addAll(map.getObjectsForMapEngine());
			}

			for (MapObject mapObject : allObjects) {
				if (mapObject.isVisibleInLayersPanel()) {
					MapLayer mapLayer = new MapLayer();
					mapLayer.setTitle(mapObject.getName());
					mapLayer.setHideable(mapObject.isHideable());
					mapLayer.setLinkedLayerMapObjectId(mapObject.getId());
					mapLayer.setPremium(mapObject.isPremium());

					if (mapObject.isMapboxStyle()) {
						mapLayer.setForMapObjectMapboxStyle(true);
					}

					// After a saved state has been applied, hidden changes must notify observers
					// so that the displayed layers follow; before that, plain setters avoid firing
					// changes.
					if (hasAppliedSavedState()) {
						// Once a saved state was applied, notify the visibility change.
						mapLayer.setHiddenAndNotifyChanges(mapObject.isHidden());
					} else {
						mapLayer.setHidden(mapObject.isHidden());
					}

					mapLayer.setDefaultHidden(mapObject.isHidden());

					List<MapLegendItem> mapLegendItems = mapObject.getLegendItems();
					if (mapLegendItems != null) {
						List<MapLayerEntry> mapLayerEntries = new ArrayList<>();

						for (MapLegendItem mapLegendItem : mapLegendItems) {
							MapLayerEntry mapLayerEntry = new MapLayerEntry();
							mapLayerEntry.setTitle(mapLegendItem.getName());
							mapLayerEntry.setStrokeColor(mapLegendItem.getColor());
							mapLayerEntry.setStrokePattern(mapLegendItem.getStrokePattern());
							mapLayerEntry.setStrokeWidth(mapLegendItem.getStrokeWidth());

							mapLayerEntries.add(mapLayerEntry);
						}

						mapLayer.setEntries(mapLayerEntries);
					}

					extractedMapLayers.add(mapLayer);
				}
			}

			if (areDistanceMarkersDataStreamsAdded()) {
				// The marker entry starts hidden unless at least one marker layer is visible.
				boolean isHidden = !areDistanceMarkersVisible();

				MapLayer mapLayer = new MapLayer();
				mapLayer.setTitle(new MultiValue<>(resourceManager.getString(FromOMBMapSpecResources.DISTANCE_MARKERS)));
				if (hasAppliedSavedState()) {
					mapLayer.setHiddenAndNotifyChanges(isHidden);
				} else {
					mapLayer.setHidden(isHidden);
				}
				mapLayer.setDefaultHidden(isHidden);
				mapLayer.setHideable(true);
				mapLayer.setForMapObjectDistanceMarkers(true);
				extractedMapLayers.add(mapLayer);
			}

			if (areLabelMarkersDataStreamsAdded()) {
				boolean isHidden = !areLabelMarkersVisible();

				MapLayer mapLayer = new MapLayer();
				mapLayer.setTitle(new MultiValue<>(resourceManager.getString(FromOMBMapSpecResources.TRAIL_MARKERS)));
				if (hasAppliedSavedState()) {
					mapLayer.setHiddenAndNotifyChanges(isHidden);
				} else {
					mapLayer.setHidden(isHidden);
				}
				mapLayer.setDefaultHidden(isHidden);
				mapLayer.setHideable(true);
				mapLayer.setForMapObjectLabelMarkers(true);
				extractedMapLayers.add(mapLayer);
			}

			if (mustDisplayNbAvailableTrailsMeters()) {
				// Shows the available trail length before any status event and after a successful
				// one, and a load error message after a failure. Any other event type adds
				// nothing.
				if (mapObjectStatusLoadedMapEvent == null || (MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITH_LOCAL_CACHE_WARNING_EXCEEDED.equals(mapObjectStatusLoadedMapEvent.getType()) || MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITHOUT_WARNING.equals(mapObjectStatusLoadedMapEvent.getType()))) {
					MapLayerExtra extraMapLayer = new MapLayerExtra();
					extraMapLayer.setNbMetersOfAvailableTrails(map.getNbMetersOfTrailsAvailable());
					extractedMapLayers.add(extraMapLayer);
				} else if (MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_FAILED.equals(mapObjectStatusLoadedMapEvent.getType())) {
					MapLayerExtra extraMapLayer = new MapLayerExtra();
					extraMapLayer.setMessage(resourceManager.getString(FromOMBMapSpecResources.UNABLE_TO_LOAD_TRAIL_STATUS));
					extractedMapLayers.add(extraMapLayer);
				}
			}

			// Subscriptions are made after the list is complete, so every entry, including the
			// marker entries, is linked to its layers.
			subscribeToMapLayersVisibilityAttribute();
		}
	}

	/**
	 * Creates one panel action per HTML or dynamic-view tab. When several tabs equal the opening
	 * tab, the last one wins.
	 */
	private void extractCustomMapActions() {
		if (map != null) {
			List<Tab> tabs = map.getTabs();

			if (tabs != null && !tabs.isEmpty()) {
				for (Tab tab : tabs) {
					if (tab instanceof HtmlTab) {
						HtmlTab htmlTab = (HtmlTab) tab;
						GenericBitmap theBitmap = null;

						String theUrl = null;
						if (htmlTab.getResource() != null) {
							// File resources use a full local path, and other resources use their
							// URL, both for the current content language.
							if (htmlTab.getResource().isFilename()) {
								theUrl = htmlTab.getResource().getFullPath(settingsManager.getContentDisplayLanguage());
							} else {
								theUrl = htmlTab.getResource().getUrl(settingsManager.getContentDisplayLanguage());
							}
						}

						ExternalResource iconResource = htmlTab.getIconFileName();
						if (iconResource != null) {
							String absoluteIconPath = iconResource.getFullPath(settingsManager.getContentDisplayLanguage());
							theBitmap = this.bitmapFactory.createMapActionButtonFromLocalFile(absoluteIconPath);
						}

						ShowHTMLTabPanelMapAction mapAction = this.mapActionFactory.createShowHTMLTabPanelMapAction(tab.getId(), theUrl, htmlTab.isRedirectNavigationToDefaultBrowser(), theBitmap);
						extractedCustomMapActions.add(mapAction);

						if (ObjectUtils.areValuesEqual(htmlTab, map.getOpenMapOnTab())) {
							this.openingAction = mapAction;
						}
					} else if (tab instanceof DynamicViewTab) {
						DynamicViewTab dynamicViewTab = (DynamicViewTab) tab;
						GenericBitmap theBitmap = null;

						ExternalResource iconResource = dynamicViewTab.getIconFileName();
						if (iconResource != null) {
							String absoluteIconPath = iconResource.getFullPath(settingsManager.getContentDisplayLanguage());
							theBitmap = this.bitmapFactory.createMapActionButtonFromLocalFile(absoluteIconPath);
						}

						ShowDynamicViewTabPanelMapAction mapAction = this.mapActionFactory.createShowDynamicViewTabPanelMapAction(tab.getId(), dynamicViewTab, theBitmap);
						extractedCustomMapActions.add(mapAction);

						if (ObjectUtils.areValuesEqual(dynamicViewTab, map.getOpenMapOnTab())) {
							this.openingAction = mapAction;
						}
					}
				}
			}
		}

		// Opening the object list by default takes precedence over the opening tab.
		if (map.isOpenMapObjectListByDefault()) {
			this.openingAction = this.mapActionFactory.createShowSearchPanelMapAction(UUID.randomUUID().toString());
		}
	}

	/**
	 * Stable three-bucket reorder. For example, [tiles, a_selectedShapes, b_labelMarkers,
	 * c_annotations] becomes [tiles, c_annotations, a_selectedShapes, b_labelMarkers].
	 */
	private void reorderLayers() {
		List<NewMapControlLayer<?>> selectedShapesLayers = new ArrayList<>();
		List<NewMapControlLayer<?>> distanceMarkerLayers = new ArrayList<>();
		List<NewMapControlLayer<?>> otherLayers = new ArrayList<>();

		// Order: other layers first, then the selected shape layers,
		// then the label and distance marker layers.
		for (NewMapControlLayer<?> layer : extractedLayers) {
			if (layer instanceof ShapeLayer) {
				// The bucket choice relies on id suffixes. A shape layer is treated as selected
				// only when its id ends with "_selectedShapes".
				if (layer.getId().endsWith("_selectedShapes")) {
					selectedShapesLayers.add(layer);
				} else {
					otherLayers.add(layer);
				}
			} else {
				if (layer.getId().endsWith("_labelMarkers") || layer.getId().endsWith("_distanceMarkers")) {
					distanceMarkerLayers.add(layer);
				} else {
					otherLayers.add(layer);
				}
			}
		}

		extractedLayers.clear();
		extractedLayers.addAll(otherLayers);
		extractedLayers.addAll(selectedShapesLayers);
		extractedLayers.addAll(distanceMarkerLayers);
	}

	/**
	 * With onlyNewElements, items already present by equals() are skipped, so repeated emissions
	 * from streams do not create duplicates. Load-time additions append without this check.
	 */
	private void threadSafeAddToSearchableObjects(List<? extends SearchableObject> newObjects, boolean onlyNewElements) {
		synchronized (searchableObjects) {
			if (newObjects != null) {
				if (onlyNewElements) {
					for (SearchableObject newObject : newObjects) {
						if (!searchableObjects.contains(newObject)) {
							searchableObjects.add(newObject);
						}
					}
				} else {
					searchableObjects.addAll(newObjects);
				}
			}
		}
	}

	private List<SearchableObject> threadSafeGetSearchableObjects() {
		synchronized (searchableObjects) {
			return new ArrayList<>(searchableObjects);
		}
	}

	/**
	 * Inserts before the first layer of the same kind, annotation or shape. If there is none, the
	 * layer goes at the end.
	 */
	private void insertLayerBeforeFirst(NewMapControlLayer<?> layer) {
		int targetIndex = -1;

		for (int i=0; i<extractedLayers.size(); i++) {
			NewMapControlLayer<?> theLayer = extractedLayers.get(i);

			if (theLayer instanceof AnnotationLayer && layer instanceof AnnotationLayer) {
				targetIndex = i;
				break;
			} else if (theLayer instanceof ShapeLayer && layer instanceof ShapeLayer) {
				targetIndex = i;
				break;
			}
		}

		if (targetIndex > -1) {
			extractedLayers.add(targetIndex, layer);
		} else {
			extractedLayers.add(layer);
		}
	}

	private void insertLayerAfterLast(NewMapControlLayer<?> layer) {
		super.insertLayerAfterLast(layer, extractedLayers);
	}

	/**
	 * For a layer shown in the selector, returns a group object followed by the group's selectable
	 * children. Each child is first filtered by the layer's datasource predicate and then made
	 * visible unless the layer is hidden.
	 */
	private List<SearchableObject> buildSearchableObjectsForLayer(MapObject mapObject, List<MapElement> allMapElements) {
		List<SearchableObject> searchableObjects = new ArrayList<>();

		if (mapObject.isVisibleInSelector()) {
			List<SearchableObject> objectElements = new ArrayList<>();

			// If a datasource filter predicate is set on the map object, apply it.
			Predicate globalFilterPredicate = mapObject.getDatasourceFilterPredicate();

			List<MapElement> filteredElements;
			if (globalFilterPredicate != null) {
				filteredElements = PredicateProcessor.getInstance().process(globalFilterPredicate, allMapElements);
			} else {
				filteredElements = allMapElements;
			}

			for (MapElement mapElement : filteredElements) {
				MapObjectMapElement theObject = (MapObjectMapElement) mapElement;

				if (theObject.getMapObject().isVisibleInSelector()) {
					objectElements.add(new MapElementSearchableObject(theObject));
				}

				// Visibility is set on every filtered element, including those not listed in the
				// selector.
				theObject.setVisible(!mapObject.isHidden());
			}

			searchableObjects.add(new MapObjectLayerSearchableObject(mapObject, objectElements));
			searchableObjects.addAll(objectElements);
		}

		return searchableObjects;
	}

	/**
	 * True when any map-defined layer is marked for object status. This decides whether the status
	 * shape and annotation layers are created.
	 */
	private boolean isMapContainingStatusLayer() {
		if (map != null) {
			if (map.getMapLayers() != null) {
				for (MapLayer theMapLayer : map.getMapLayers()) {
					if (theMapLayer.isForMapObjectStatus()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private void subscribeToMapLayersVisibilityAttribute() {
		IndexedList<MapObject> allMapObjects = null;
		if (map != null) {
			allMapObjects = map.getObjects();
		}
		super.subscribeToMapLayersVisibilityAttribute(getMapLayers(), allMapObjects, extractedLayers, extractedMapLayers);
	}

	private void unsubscribeToMapLayersVisibilityAttribute() {
		super.unsubscribeToMapLayersVisibilityAttribute(getMapLayers());
	}

	/**
	 * Registers a font configuration whose URL template points to the local HTTP server on the
	 * configured port. The placeholders are left for the map engine to fill.
	 */
	private void prepareConfigurations() {
		String port = Integer.toString(appConfig.getLocalHttpServerPort());
		FontMapConfiguration fontMapConfiguration = new FontMapConfiguration(httpServer, fileManager, "http://localhost:" + port + "/fonts/{fontstack}/{range}.pbf");
		configurations.add(fontMapConfiguration);
	}

	/**
	 * One-shot observer on the status concentrator. It handles only the first value it receives
	 * and then unsubscribes.
	 */
	private class MapObjectStatusObserver extends BaseObserver<List<MapObjectStatus>> {
		private MapSpecCallback callback;
		private MapDataStream<MapObjectStatus> statusDataStream;

		public MapObjectStatusObserver(MapSpecCallback callback, MapDataStream<MapObjectStatus> statusDataStream) {
			this.callback = callback;
			this.statusDataStream = statusDataStream;

			statusDataStream.observeChanges().subscribe(this);
		}

		@Override
		public void next(List<MapObjectStatus> items) {
			super.next(items);

			// The map layers are extracted once the status data stream delivers its first data.
			extractMapLayers();

			// Having received the first set of data, unsubscribes to avoid
			// triggering tons of recreation of layers objects.
			statusDataStream.observeChanges().unsubscribe(this);

			// Next, if the map was already loaded (so in case the map was loaded before the data)
			// then we can call the callback. Else it'll be done at the very end of load(...).
			mapObjectStatusLoaded = true;

			if (mapSpecLoaded) {
				if (callback != null) {
					callback.handleSuccess();
				}
			}
		}
	}

	/**
	 * Publishes a warning event when cached data is older than the allowed delay and status
	 * display is available; otherwise a plain success event is published. Status-layer visibility
	 * is updated afterwards.
	 */
	private void handleMapObjectStatusLoadedSuccessfully(boolean cachedData, long lastDataUpdateTimestamp) {
		if (mapEventDataStream != null) {
			long msBeforeShowingCachedDataAlert = 0;

			if (map != null) {
				msBeforeShowingCachedDataAlert = map.getMapObjectStatusCacheNoWarningDelay();
			}

			// If the value found is zero, use the one from the application config file
			if (msBeforeShowingCachedDataAlert == 0) {
				msBeforeShowingCachedDataAlert = appConfig.getMapObjectStatusCacheNoWarningDelay();
			}

			long msBetweenNowAndLastData = System.currentTimeMillis() - lastDataUpdateTimestamp;

			if (msBetweenNowAndLastData > msBeforeShowingCachedDataAlert && cachedData && featureAvailabilityManager.canShowMapObjectStatus()) {
				this.mapEventDataStream.set(mapObjectStatusLoadedMapEvent = new MapEvent(MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITH_LOCAL_CACHE_WARNING_EXCEEDED, null, cachedData, lastDataUpdateTimestamp));
			} else {
				this.mapEventDataStream.set(mapObjectStatusLoadedMapEvent = new MapEvent(MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITHOUT_WARNING, null, cachedData, lastDataUpdateTimestamp));
			}

			setStatusMapLayerVisibility(getMapBundleId(), getMapId());
		}
	}

	private void handleMapObjectStatusFailedToLoad(OndagoError error) {
		if (this.mapEventDataStream != null) {
			// The failure event carries the error, with a timestamp of 0 and not cached.
			// extractMapLayers then adds the status-error entry when trail lengths are displayed.
			this.mapEventDataStream.set(mapObjectStatusLoadedMapEvent = new MapEvent(MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_FAILED, error, false, 0));
			extractMapLayers();
		}
	}

	/**
	 * Non-recursive: only objects directly in the given list whose type is "layer" are returned.
	 */
	private List<MapObject> findAllLayers(List<MapObject> allObjects) {
		List<MapObject> result = new ArrayList<>();

		for (MapObject object : allObjects) {
			if ("layer".equals(object.getType())) {
				result.add(object);
			}
		}

		return result;
	}

	/**
	 * Looks up the layer named by the part of the stream id before the first underscore. For
	 * example, "trails_shapes" looks up a layer with id "trails".
	 */
	private MapObject findLayerForDataStream(MapDataStream<?> dataStream) {
		String id = dataStream.getId();

		if (id != null) {
			String[] identifiers = id.split("_");

			if (identifiers.length > 0) {
				return findLayerById(identifiers[0]);
			}
		}

		return null;
	}

	private MapObject findLayerById(String id) {
		for (MapObject object : findAllLayers(map.getObjects())) {
			if (ObjectUtils.areValuesEqual(object.getId(), id)) {
				return object;
			}
		}

		return null;
	}

	private Datasource findDatasourceById(String id) {
		if (map.getDatasources() != null) {
			for (Datasource datasource : map.getDatasources()) {
				if (ObjectUtils.areValuesEqual(datasource.getId(), id)) {
					return datasource;
				}
			}
		}

		return null;
	}

	private boolean areDistanceMarkersDataStreamsAdded() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof DistanceMarkerMapDataStream) {
				return true;
			}
		}

		return false;
	}

	private boolean areDistanceMarkersVisible() {
		for (NewMapControlLayer<?> layer : extractedLayers) {
			if (layer.getDataStream() instanceof DistanceMarkerMapDataStream) {
				if (layer.isVisible()) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean areLabelMarkersDataStreamsAdded() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof LabelMarkerMapDataStream) {
				return true;
			}
		}

		return false;
	}

	private boolean areLabelMarkersVisible() {
		for (NewMapControlLayer<?> layer : extractedLayers) {
			if (layer.getDataStream() instanceof LabelMarkerMapDataStream) {
				if (layer.isVisible()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only objects without a datasource and with children are searched. The object itself, its
	 * children and their descendants are checked recursively for the given type.
	 */
	private boolean containsMapObjectType(MapObject mapObject, String type) {
		if (mapObject != null) {
			if (mapObject.getDatasourceId() == null) {
				if (mapObject.getChildren() != null) {
					// Check if the parent is the type we're looking for.
					if (type.equals(mapObject.getType())) {
						return true;
					}

					for (MapObject child : mapObject.getChildren()) {
						if (type.equals(child.getType())) {
							return true;
						}

						if (child.getChildren() != null) {
							if (containsMapObjectType(child, type)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Without a configured trail-update URL, the update counts as successful. Otherwise the
	 * Evoualá service reports success or failure through handleDone.
	 */
	private void updateEvoualaDataIfRequired(boolean forceUpdate, final EvoualaDataUpdateCallback callback) {
		// Look for configuration in the application config or the map config.
		String url = getEvoualaTrailsUpdateService(map);

		if (url != null) {
			evoualaJSONService.updateTrails(url, mapBundle.getId(), map, forceUpdate, new EvoualaJSONService.EvoualaServiceUpdateCallback() {
				@Override
				public void handleSuccess() {
					callback.handleDone(true);
				}

				@Override
				public void handleFailure(OndagoError error) {
					callback.handleDone(false);
				}
			});
		} else {
			callback.handleDone(true);
		}
	}

	private interface EvoualaDataUpdateCallback {
		void handleDone(boolean succeeded);
	}

	/**
	 * The map's own URL takes precedence over the app config. null means no trail update is done.
	 */
	private String getEvoualaTrailsUpdateService(com.raldelio.ondagocommon.model.Map map) {
		String result = null;
		if (map != null && map.getEvoualaTrailsUpdateServiceUrl() != null) {
			result = map.getEvoualaTrailsUpdateServiceUrl();
		}

		if (result == null) {
			result = appConfig.getEvoualaTrailsUpdateServiceUrl();
		}

		return result;
	}

	/**
	 * Streams that publish searchable objects feed the shared list through one observer.
	 * unsubscribeToSearchableObjectDataStreams must see the same streams and observer to detach
	 * them.
	 */
	private void subscribeToSearchableObjectDataStreams() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof SearchableObjectDataStream) {
				((SearchableObjectDataStream) dataStream).observeSearchableObjects().subscribe(searchableObjectObserver);
			}
		}
	}

	private void unsubscribeToSearchableObjectDataStreams() {
		for (MapDataStream<?> dataStream : extractedDataStreams) {
			if (dataStream instanceof SearchableObjectDataStream) {
				((SearchableObjectDataStream) dataStream).observeSearchableObjects().unsubscribe(searchableObjectObserver);
			}
		}
	}

	/**
	 * Adds only objects not yet present, because streams may republish objects they have already
	 * sent.
	 */
	private Observer<List<SearchableObject>> searchableObjectObserver = new BaseObserver<List<SearchableObject>>() {
		@Override
		public void next(List<SearchableObject> value) {
			threadSafeAddToSearchableObjects(value, true);
		}
	};

	private boolean isContainingNotification(String id, List<Notification> notifications) {
		for (Notification notification : notifications) {
			if (ObjectUtils.areValuesEqual(id, notification.getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Schedules periodic status refreshes only for a positive interval. Each tick checks network
	 * quality first and refreshes whatever quality is reported.
	 */
	private void setRefreshInterval() {
		long refreshStatusInterval = appConfig.getRefreshStatusInterval();

		if (refreshStatusInterval > 0) {
			TimerTask refreshTask = new TimerTask() {
				@Override
				public void run() {
					// Autorefresh is done only once the network quality check succeeds.
					networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
						@Override
						public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
							refreshData(new MapSpecRefreshCallback() {
								@Override
								public void handleSuccess(boolean cachedData, long lastDataUpdateTimestamp) {
									// Resets the stored refresh-warning delay to 0 once more time
									// than that delay has passed since the warning was last shown,
									// and only when the delay is not already 0.
									if (System.currentTimeMillis() - analyticsManager.getMapObjectStatusRefreshWarningLastDisplayed(getMapBundleId(), getMapId()) > analyticsManager.getMapObjectStatusRefreshWarningDelay(getMapBundleId(), getMapId()) && analyticsManager.getMapObjectStatusRefreshWarningDelay(getMapBundleId(), getMapId()) != 0) {
										// Reset the map object status refresh warning delay
										analyticsManager.logMapObjectStatusRefreshWarningDelay(getMapBundleId(), getMapId(), 0L);
									}
								}

								@Override
								public void handleFailure(OndagoError error) {
									// The refresh itself handles the failure.
								}
							});
						}

						@Override
						public void handleFailure(OndagoError error) {
							// Nothing to do
						}
					});
				}
			};
			// The interval is used both as the first delay and as the period, so ticks fall at 1x,
			// 2x and so on from scheduling. java.util.Timer runs them on its own thread.
			timerRefresh.schedule(refreshTask, refreshStatusInterval, refreshStatusInterval);
		}
	}

	/**
	 * Identity comes from the map, the bundle and the publisher id only, matching equals, so two
	 * specs for the same map are interchangeable in hash collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		result = prime * result + ((mapBundle == null) ? 0 : mapBundle.hashCode());
		result = prime * result + ((publisherId == null) ? 0 : publisherId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means instances of a subclass never equal a FromOMBMapSpec, even
		// with the same map, bundle and publisher.
		if (getClass() != obj.getClass())
			return false;
		FromOMBMapSpec other = (FromOMBMapSpec) obj;
		if (map == null) {
			if (other.map != null)
				return false;
		} else if (!map.equals(other.map))
			return false;
		if (mapBundle == null) {
			if (other.mapBundle != null)
				return false;
		} else if (!mapBundle.equals(other.mapBundle))
			return false;
		if (publisherId == null) {
			if (other.publisherId != null)
				return false;
		} else if (!publisherId.equals(other.publisherId))
			return false;
		return true;
	}

	@Override
	public boolean isDownloadOfflineMapsAllowed() {
		return false;
	}

	@Override
	public JSONMap getStartupVideo() {
		return map.getStartupVideoOMB();
	}

	@Override
	public boolean isBypassPointLocation(String pointId) {
		return false;
	}

	@Override
	public void stopRefreshTimer() {
		// Cancels the timer permanently; java.util.Timer cannot schedule tasks again afterwards.
		timerRefresh.cancel();
	}

	@Override
	public void resumeMapDataStreamRefresh() {
		for (MapDataStream<?> mapDataStream : extractedDataStreams) {
			mapDataStream.resumeRefresh();
		}
	}

	@Override
	public void pauseMapDataStreamRefresh() {
		for (MapDataStream<?> mapDataStream : extractedDataStreams) {
			mapDataStream.pauseRefresh();
		}
	}

	@Override
	public void resumeGeofenceRefresh() {
		// noop
	}

	@Override
	public void pauseGeofenceRefresh() {
		// noop
	}

	@Override
	public void setRefreshCallback(MapSpecRefreshCallback callback) {
		// noop

	}

	@Override
	public MapSpecRefreshCallback getRefreshCallback() {
		return null;
	}

	@Override
	public ShapeEditionMapDataStream getShapeEditionDataStream() {
		return null;
	}

	/**
	 * Applies the saved layer state for this bundle and map to the current panel entries. Later
	 * calls to extractMapLayers then notify visibility changes.
	 */
	@Override
	public void applySavedState() {
		super.applySavedState(getMapBundleId(), getMapId(), extractedMapLayers);
	}

	@Override
	public int getApplicationId() {
		return 0;
	}

	@Override
	public String getBackButtonLock() {
		return this.map.getBackButtonLock();
	}

	@Override
	public String getHamburgerMenuButtonLock() {
		return this.map.getHamburgerMenuLock();
	}
}
