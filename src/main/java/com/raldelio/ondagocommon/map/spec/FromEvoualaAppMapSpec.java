/*
 * Builds a map specification from the Evouala application description that the REST service
 * returns for one application id on one server. load and refreshData both go through internalLoad,
 * which fetches the description and then, in a fixed order, turns mobile_app_config into the
 * shared Map model, reads the projection and bounds from js_context, builds one form per
 * datasource, and creates data streams, rendering layers, styles and layer-panel entries for each
 * tile, WMS and PostGIS datasource. All of these go into instance lists that the getters hand out
 * and that unload stops and empties. The projection proxy and element factory from
 * extractProjectionInfo must exist before any layer or stream is built, because every constructor
 * takes them. One Timer can rerun the whole unload-and-load cycle, and a second Timer periodically
 * rebuilds geofence notifications.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.application.map.config.FontMapConfiguration;
import com.raldelio.ondagocommon.application.map.config.MapConfiguration;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.application.map.detail.EvoualaFeatureDetailSpec;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.EvoualaGeofenceConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2PredicateConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2SymbolConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.MercatorProjectionImpl;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.action.ExecuteWorkflowAction;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.MapEvent;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericLayerMapElement;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapStyleNewMapControlStyle;
import com.raldelio.ondagocommon.map.projection.OSMProjectionProxy;
import com.raldelio.ondagocommon.map.stream.BacktraceMapDataStream;
import com.raldelio.ondagocommon.map.stream.ConcentratorMapDataStream;
import com.raldelio.ondagocommon.map.stream.EvoualaDatasourceMapDataStream;
import com.raldelio.ondagocommon.map.stream.FilterMapDataStream;
import com.raldelio.ondagocommon.map.stream.GPSRecorderStateMapDataStream;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.MapObjectStatusMapDataStream;
import com.raldelio.ondagocommon.map.stream.RecordedActivityMapDataStream;
import com.raldelio.ondagocommon.map.stream.SearchableObjectDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.map.stream.WMSMapDataStream;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.model.MapLegendItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.filter.DateTimeManipulationEvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.filter.EvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.filter.NormalEvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.responseprocessor.ImageFieldEvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer;
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer;
import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer;
import com.raldelio.ondagocommon.ui.control.newmap.WMSLayer;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.ui.tile.WMSTileProvider;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.OSMUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * An implementation of {@link MapSpec} that produces a map based on an Evouala application identifier.
 *
 */
public class FromEvoualaAppMapSpec extends BaseMapSpec {

    /**
     * Server name passed to every Evouala REST query and to detail specs; it is fixed for the life
     * of this instance.
     */
    private final String evoualaServerName;
    private final Integer applicationId;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final ApplicationConfiguration appConfig;
    private final LocalHttpServer httpServer;
    private final FileManager fileManager;
    private final Proj4 proj4;
    private final TileProviderFactory tileProviderFactory;
    private final GenericBitmapFactory bitmapFactory;
    private final AsyncManager asyncManager;
    private final GeoJSONFeatureFactory featureFactory;
    private final GeoJSONService geoJSONService;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final NumberFactory numberFactory;
    private final VSLRowFactory vslRowFactory;
    private final FormService formService;
    private final FirebaseManager firebaseManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AuthenticationManager authenticationManager;
    private final RecordedActivityService recordedActivityService;
    private final LocalHttpServer localHttpServer;
    private final NetworkManager networkManager;
    private final GPSManager gpsManager;
    private final MapService mapService;
    private final MapObjectService mapObjectService;
    private final TokenResolver tokenResolver;
    private final Clock clock;
    private final MapActionFactory mapActionFactory;
    private final JSONParser jsonParser;
    private final MapObjectStatusService mapObjectStatusService;
    private final FormHandlerFactory formHandlerFactory;
    private final AssetManager assetManager;
    private final LocalGPSTracker localGPSTracker;
    private final NewNotificationManager notificationManager;

    /**
     * Shared by every stream and layer built on each load; unload clears its bitmaps but keeps the
     * instance, so reloads reuse it.
     */
    private final GenericBitmapRepository bitmapRepository;
    /**
     * Set only by extractProjectionInfo, so it stays null until a load has read a js_context;
     * every layer and stream created afterwards captures it.
     */
    private ProjectionProxy projectionProxy;
    private MapElementFactory mapElementFactory;
    /**
     * Bounds of the map in WGS84; they default to the whole world (90,-180 to -90,180) when the
     * description has no extent coordinates.
     */
    private Location topLeftCorner;
    private Location bottomRightCorner;
    /**
     * Zoom range parsed from zoom_levels as "min,max"; both default to 0 and 22.
     */
    private int minOSMZoom;
    private int maxOSMZoom;
    private int baseOSMZoom;
    private int initialOSMZoom;
    private Location initialCenterLocation;
    /**
     * Recreated on each load and set to null on unload, so status callbacks that arrive after
     * unload have nowhere to post their events and are dropped.
     */
    private LiveMapDataStream<MapEvent> mapEventDataStream;
    private ShapeEditionMapDataStream shapeEditionDataStream;
    private GPSRecorderStateMapDataStream gpsRecorderStateDataStream;
    private RecordedActivityMapDataStream recordedActivityDataStream;
    /**
     * Set from workflows.onOpen; unload does not reset it, so a refresh keeps the previous action
     * when the new description has none.
     */
    private MapAction<?> openingMapAction;
    /**
     * These final lists are filled by internalLoad, handed out live by the getters, and emptied by
     * unload.
     */
    private final List<MapConfiguration> configurations;
    private final List<MapDataStream<?>> extractedDataStreams;
    private final List<NewMapControlLayer<?>> extractedLayers;
    private final List<NewMapControlStyle> extractedStyles;
    private final List<MapLayer> extractedMapLayers;
    private final List<MapAction<?>> customMapActions;
    /**
     * Filled from stream notifications through searchableObjectObserver; every read and write
     * locks on this list itself.
     */
    private final List<SearchableObject> searchableObjects;
    /**
     * Created once in the constructor; java.util.Timer rejects new tasks after cancel(), and
     * stopRefreshTimer cancels it.
     */
    private Timer timerRefresh;
    /**
     * Refresh period in seconds; it stays 0, which disables the timer, unless setIntervalRefresh
     * finds a non-zero refresh_interval.
     */
    private int intervalRefresh;
    private MapSpec.MapSpecRefreshCallback refreshCallback;
    private final List<MapObjectStatusMapDataStream> statusDataStreams;
    private String evoualaMapName;
    /**
     * Forms keyed by the datasource resource_id; a later datasource with the same resource_id
     * replaces the earlier form.
     */
    private final Map<Integer, Form> extractedFormsByEvoualaDatasourceIds;
    private boolean bypassPointLocation;
    /**
     * Datasource ids such as "layer_12" whose JSON entry had bypass_manual_location set to true.
     */
    private ArrayList<String> manualLocationDataSources;
    private Timer geofencesRefreshTimer;
    /**
     * Read on the geofence Timer thread on each tick; pausing skips the query, but the timer keeps
     * firing.
     */
    private boolean geofencesRefreshPaused = false;
    /**
     * Status streams keyed by "layer_<id>" for statuses tied to layers, or "default" for statuses
     * tied to none; rebuilt on every load before the datasources are read.
     */
    private Map<String, MapDataStream<MapObjectStatus>> statusDataStreamsMapping;

    /**
     * Stores the collaborators; alertManager, environment, evoualaJSONService and appStateManager
     * reach only the base class. httpServer and localHttpServer are kept as separate fields: the
     * font configuration and raster layers use the first, WMS streams and layers the second.
     */
    public FromEvoualaAppMapSpec(String evoualaServerName, Integer applicationId,
                                 EvoualaRestAPIService evoualaRestAPIService, ApplicationConfiguration appConfig,
                                 LocalHttpServer httpServer, FileManager fileManager, Proj4 proj4,
                                 TileProviderFactory tileProviderFactory, GenericBitmapFactory bitmapFactory,
                                 AsyncManager asyncManager, GeoJSONFeatureFactory featureFactory,
                                 GeoJSONService geoJSONService, ResourceManager resourceManager,
                                 SettingsManager settingsManager, NumberFactory numberFactory,
                                 VSLRowFactory vslRowFactory, FormService formService,
                                 FirebaseManager firebaseManager, FeatureAvailabilityManager featureAvailabilityManager,
                                 AuthenticationManager authenticationManager, RecordedActivityService recordedActivityService,
                                 AlertManager alertManager, LocalHttpServer localHttpServer, NetworkManager networkManager,
                                 GPSManager gpsManager, MapObjectService mapObjectService, TokenResolver tokenResolver,
                                 Clock clock, MapService mapService, MapActionFactory mapActionFactory,
                                 Environment environment, EvoualaJSONService evoualaJSONService,
                                 JSONParser jsonParser, MapObjectStatusService mapObjectStatusService,
                                 AppStateManager appStateManager, FormHandlerFactory formHandlerFactory,
                                 AssetManager assetManager, LocalGPSTracker localGPSTracker,
                                 NewNotificationManager notificationManager) {
        // The first base-class argument is null; the Map model is assigned later, in internalLoad.
        super(null, asyncManager, localHttpServer, authenticationManager, networkManager, clock, environment,
                evoualaJSONService, geoJSONService, tileProviderFactory, bitmapFactory, featureAvailabilityManager,
                resourceManager, featureFactory, alertManager, evoualaRestAPIService, appStateManager, appConfig);

        this.evoualaServerName = evoualaServerName;
        this.applicationId = applicationId;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.appConfig = appConfig;
        this.httpServer = httpServer;
        this.fileManager = fileManager;
        this.proj4 = proj4;
        this.tileProviderFactory = tileProviderFactory;
        this.bitmapFactory = bitmapFactory;
        this.asyncManager = asyncManager;
        this.featureFactory = featureFactory;
        this.geoJSONService = geoJSONService;
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
        this.numberFactory = numberFactory;
        this.vslRowFactory = vslRowFactory;
        this.formService = formService;
        this.firebaseManager = firebaseManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.authenticationManager = authenticationManager;
        this.recordedActivityService = recordedActivityService;
        this.localHttpServer = localHttpServer;
        this.networkManager = networkManager;
        this.gpsManager = gpsManager;
        this.mapObjectService = mapObjectService;
        this.tokenResolver = tokenResolver;
        this.clock = clock;
        this.mapService = mapService;
        this.mapActionFactory = mapActionFactory;
        this.jsonParser = jsonParser;
        this.mapObjectStatusService = mapObjectStatusService;
        this.formHandlerFactory = formHandlerFactory;
        this.assetManager = assetManager;
        // Built here rather than injected, so each spec instance owns its own bitmap cache.
        this.bitmapRepository = new GenericBitmapRepository(bitmapFactory);
        this.localGPSTracker = localGPSTracker;
        this.notificationManager = notificationManager;

        // Only this constructor creates the refresh timer; nothing recreates it after
        // stopRefreshTimer.
        this.timerRefresh = new Timer();
        this.configurations = new ArrayList<>();
        this.extractedDataStreams = new ArrayList<>();
        this.extractedLayers = new ArrayList<>();
        this.extractedStyles = new ArrayList<>();
        this.extractedFormsByEvoualaDatasourceIds = new HashMap<>();
        this.extractedMapLayers = new ArrayList<>();
        this.customMapActions = new ArrayList<>();
        this.searchableObjects = new ArrayList<>();
        this.statusDataStreams = new ArrayList<>();
        this.manualLocationDataSources = new ArrayList<>();
        // map is the inherited Map model; it remains null until the first successful description
        // query.
        this.map = null;
        this.statusDataStreamsMapping = new HashMap<>();
    }

    @Override
    public void load(final MapSpec.MapSpecCallback callback) {
        // Wraps the caller's callback so the periodic refresh is scheduled only after the first
        // load succeeds; on failure no timer is started.
        internalLoad(null, new MapSpec.MapSpecCallback() {
            @Override
            public void handleSuccess() {
                // Schedules nothing unless setIntervalRefresh has already stored a positive
                // interval; each successful load() schedules one more repeating task.
                setTimerRefreshData();
                callback.handleSuccess();
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void unload() {
        // Both unsubscribes iterate the lists that are cleared below, so they must run before the
        // clears or the observers stay attached.
        unsubscribeToSearchableObjectDataStreams();
        unsubscribeToMapLayersVisibilityAttribute();

        if (extractedLayers != null) {
            for (NewMapControlLayer<?> layer : extractedLayers) {
                layer.unload();
            }
        }

        if (extractedDataStreams != null) {
            // Each stream is unloaded and then has all its change observers detached, so layers
            // built on it receive nothing further.
            for (MapDataStream<?> dataStream : extractedDataStreams) {
                dataStream.unload();
                dataStream.observeChanges().unsubscribeAll();
            }
        }

        // The event, shape-edition, GPS-recorder and recorded-activity streams are handled by
        // name; the GPS-recorder stream itself is not in extractedDataStreams (only its filter
        // streams are), so this is its only release.
        if (this.mapEventDataStream != null) {
            this.mapEventDataStream.observeChanges().unsubscribeAll();
            this.mapEventDataStream.unload();
        }

        if (this.shapeEditionDataStream != null) {
            this.shapeEditionDataStream.observeChanges().unsubscribeAll();
            this.shapeEditionDataStream.unload();
        }

        if (this.gpsRecorderStateDataStream != null) {
            this.gpsRecorderStateDataStream.observeChanges().unsubscribeAll();
            this.gpsRecorderStateDataStream.unload();
        }

        if (this.recordedActivityDataStream != null) {
            this.recordedActivityDataStream.observeChanges().unsubscribeAll();
            this.recordedActivityDataStream.unload();
        }

        // Status streams live in their own list and are not part of extractedDataStreams, so they
        // are unloaded separately.
        if (statusDataStreams != null) {
            for (MapDataStream<MapObjectStatus> statusDataStream : statusDataStreams) {
                statusDataStream.unload();
            }
        }

        bitmapRepository.clear();

        configurations.clear();
        extractedDataStreams.clear();
        extractedLayers.clear();
        extractedStyles.clear();
        extractedFormsByEvoualaDatasourceIds.clear();
        extractedMapLayers.clear();

        // Custom actions are stopped before the list is dropped so none keeps running after the
        // map is gone.
        for (MapAction<?> action : customMapActions) {
            action.stop();
        }
        customMapActions.clear();

        searchableObjects.clear();
        statusDataStreams.clear();
        manualLocationDataSources.clear();
        statusDataStreamsMapping.clear();

        // The geofence timer is cancelled and nulled; extractGeofences makes a new one if the next
        // description still has a positive refresh_rate.
        if (geofencesRefreshTimer != null) {
            geofencesRefreshTimer.cancel();
            geofencesRefreshTimer = null;
        }

        this.mapEventDataStream = null;
    }

    @Override
    public void reloadMapDataStreams() {
        // Only streams in extractedDataStreams reload; status streams and the GPS-recorder stream
        // are not in that list.
        for (MapDataStream<?> dataStream : extractedDataStreams) {
            dataStream.reload();
        }
    }

    @Override
    public void refreshData(final MapSpec.MapSpecRefreshCallback callback) {
        // The panel entries are copied before unload empties the list, so the following load can
        // copy each layer's hidden flag back by linked id.
        List<MapLayer> previousExtractedMapLayers = new ArrayList<>(extractedMapLayers);
        unload();
        internalLoad(previousExtractedMapLayers, new MapSpec.MapSpecCallback() {
            @Override
            public void handleSuccess() {
                // Reports cacheUsed as false and a retrieval time one interval before now; with a
                // 60-second interval and now at T the value is T - 60000.
                long lastUpdate = Calendar.getInstance().getTimeInMillis();
                if (callback != null) {
                    callback.handleSuccess(false, lastUpdate - getIntervalRefresh() * 1000);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public ProjectionProxy getProjectionProxy() {
        return projectionProxy;
    }

    @Override
    public GenericBitmapRepository getBitmapRepository() {
        return bitmapRepository;
    }

    @Override
    public Location getTopLeftCorner() {
        return topLeftCorner;
    }

    @Override
    public Location getBottomRightCorner() {
        return bottomRightCorner;
    }

    @Override
    public int getMinOSMZoom() {
        return minOSMZoom;
    }

    @Override
    public int getMaxOSMZoom() {
        return maxOSMZoom;
    }

    @Override
    public int getBaseOSMZoom() {
        return baseOSMZoom;
    }

    @Override
    public String getMapName() {
        return evoualaMapName;
    }

    /**
     * Returns the live list, which unload empties and reloads refill; callers that keep it see
     * those changes.
     */
    @Override
    public List<MapLayer> getMapLayers() {
        return extractedMapLayers;
    }

    @Override
    public MapBundle.MapObjectListMode getMapObjectListMode() {
        // These two answers are fixed for this spec whatever the description contains.
        return MapBundle.MapObjectListMode.SUGGESTIONS;
    }

    @Override
    public com.raldelio.ondagocommon.model.Map.MapObjectSortMethod getSearchableObjectSortMethod() {
        return com.raldelio.ondagocommon.model.Map.MapObjectSortMethod.ALPHABETICALLY;
    }

    @Override
    public Location getInitialCenterLocation() {
        return initialCenterLocation;
    }

    /**
     * The int field is widened, so the initial zoom is always a whole number.
     */
    @Override
    public double getInitialOSMZoom() {
        return initialOSMZoom;
    }

    @Override
    public List<NewMapControlLayer<?>> getLayers() {
        return extractedLayers;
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
    public List<MapConfiguration> getConfigurations() {
        return this.configurations;
    }

    /**
     * Copies the stored objects under the lock, then adds one group element per Evouala datasource
     * stream holding that stream's current elements as children; each call builds new wrapper
     * objects.
     */
    @Override
    public List<SearchableObject> getSearchableObjects() {
        List<SearchableObject> result = new ArrayList<>();
        synchronized (searchableObjects) {
            result.addAll(searchableObjects);
        }
        for (MapDataStream<?> stream : extractedDataStreams) {
            if (stream instanceof EvoualaDatasourceMapDataStream) {
                EvoualaDatasourceMapDataStream typedStream = (EvoualaDatasourceMapDataStream) stream;
                GenericLayerMapElement layer = new GenericLayerMapElement(typedStream.getId(), projectionProxy);
                layer.setName(typedStream.getDisplayName());
                layer.setChildren(typedStream.getAvailableMapElements());
                result.add(new MapElementSearchableObject(layer));
            }
        }
        return result;
    }

    @Override
    public LiveMapDataStream<MapEvent> getMapEventDataStream() {
        return this.mapEventDataStream;
    }

    @Override
    public GPSRecorderStateMapDataStream getGPSRecorderStateDataStream() {
        return this.gpsRecorderStateDataStream;
    }

    @Override
    public RecordedActivityMapDataStream getRecordedActivityMapDataStream() {
        return this.recordedActivityDataStream;
    }

    @Override
    public ShapeEditionMapDataStream getShapeEditionDataStream() {
        return this.shapeEditionDataStream;
    }

    @Override
    public MapElementFactory getMapElementFactory() {
        return this.mapElementFactory;
    }

    @Override
    public MapAction<?> getOpeningAction() {
        return this.openingMapAction;
    }

    @Override
    public List<MapAction<?>> getCustomActions() {
        return customMapActions;
    }

    @Override
    public DetailSpec<?> createDetailSpecForMapElement(MapElement mapElement) {
        // The element must be a MapObjectMapElement, since the cast is unchecked before use.
        MapObjectMapElement element = (MapObjectMapElement) mapElement;
        MapObject mapObject = element.getMapObject();

        int resourceId = mapObject.getFromEvoualaDatasourceId();
        // Sets the qualifier label to the display name of the stream whose Evouala datasource id
        // matches; if several streams match, the last one in the list wins.
        if (getDataStreams() != null) {
            for (MapDataStream<?> st : getDataStreams()) {
                if (st instanceof EvoualaDatasourceMapDataStream && ((EvoualaDatasourceMapDataStream) st).getEvoualaDatasourceId() == resourceId) {
                    mapObject.setQualifierLabel(new MultiValue<>(st.getDisplayName()));
                }
            }
        }

        // Uses the form extracted from the description for this resource id; without one, a form
        // is built from the object's own properties.
        Form evoualaForm = extractedFormsByEvoualaDatasourceIds.get(resourceId);
        if (evoualaForm == null) {
            evoualaForm = formService.buildFormFromJSONMap(element.getMapObject().getProperties());
        }

        // The detail spec always uses this spec's fixed server name, with the last three arguments
        // null.
        return new EvoualaFeatureDetailSpec(element, resourceManager, appConfig, bitmapFactory,
                settingsManager, fileManager, geoJSONService, firebaseManager, vslRowFactory,
                authenticationManager, tokenResolver, formHandlerFactory, evoualaForm, resourceId,
                this.evoualaServerName, null, null, null);
    }

    @Override
    public boolean isBypassPointLocation(String evoualaDatasourceId) {
        // When the global flag is on, every datasource bypasses point location; otherwise only ids
        // listed by the datasource flag do, for example "layer_12" for a datasource with
        // resource_id 12.
        if (!bypassPointLocation) {
            return manualLocationDataSources.contains(evoualaDatasourceId);
        }
        return bypassPointLocation;
    }

    private void setBypassPointLocation(boolean bypassPointLocation) {
        this.bypassPointLocation = bypassPointLocation;
    }

    private void prepareConfigurations() {
        // Points the font configuration at the local HTTP server on the configured port;
        // {fontstack} and {range} remain as placeholders in the URL template. Called on each
        // successful load, after unload has emptied the list.
        String localHttpServerPort = Integer.toString(appConfig.getLocalHttpServerPort());
        FontMapConfiguration mapConfiguration = new FontMapConfiguration(httpServer, fileManager,
                "http://localhost:" + localHttpServerPort + "/fonts/{fontstack}/{range}.pbf");
        configurations.add(mapConfiguration);
    }

    private void extractProjectionInfo(JSONMap jsContext) {
        String zoomLevelsStr;
        // zoom_levels is "min,max": "3,18" gives 3 and 18, while a single value such as "5" or a
        // missing key falls back to 0 and 22. A non-numeric part makes Integer.parseInt throw.
        if (jsContext != null) {
            zoomLevelsStr = jsContext.getString("zoom_levels");
        } else {
            zoomLevelsStr = "0,22";
        }
        if (zoomLevelsStr != null) {
            String[] zoomLevels = zoomLevelsStr.split(",");
            if (zoomLevels.length >= 2) {
                minOSMZoom = Integer.parseInt(zoomLevels[0]);
                maxOSMZoom = Integer.parseInt(zoomLevels[1]);
            } else {
                minOSMZoom = 0;
                maxOSMZoom = 22;
            }
        } else {
            minOSMZoom = 0;
            maxOSMZoom = 22;
        }

        JSONMap extent = null;
        String projectionStr = null;
        if (jsContext != null) {
            projectionStr = jsContext.getString("projection");
        }
        // The projection name goes to proj4 to convert the extent into WGS84; when it is absent
        // the coordinates are treated as WGS84.
        if (projectionStr == null) {
            projectionStr = "WGS84";
        }
        if (jsContext != null) {
            extent = jsContext.getMap("extent");
        }
        // The extent's coordinates may be a flat list of points or a list of rings of points; a
        // ring is recognised by its first element being a list.
        if (extent != null) {
            JSONList coordinates = extent.getList("coordinates");
            if (coordinates != null) {
                List<Location> converterCoordinates = new ArrayList<>();
                for (int i = 0; i < coordinates.size(); i++) {
                    JSONList curCoordinates = coordinates.getList(i);
                    if (curCoordinates.get(0) instanceof JSONList) {
                        for (int j = 0; j < curCoordinates.size(); j++) {
                            JSONList curCurCoordinates = curCoordinates.getList(j);
                            // Element 1 of each point becomes the first Location argument and
                            // element 0 the second, turning x,y order into the constructor's order
                            // before conversion.
                            Location unconvertedLocation = new Location(curCurCoordinates.getNumber(1).doubleValue(),
                                    curCurCoordinates.getNumber(0).doubleValue());
                            Location convertedLocation = proj4.convertToWGS84Location(unconvertedLocation, projectionStr);
                            converterCoordinates.add(convertedLocation);
                        }
                    } else {
                        Location unconvertedLocation = new Location(curCoordinates.getNumber(1).doubleValue(),
                                curCoordinates.getNumber(0).doubleValue());
                        Location convertedLocation = proj4.convertToWGS84Location(unconvertedLocation, projectionStr);
                        converterCoordinates.add(convertedLocation);
                    }
                }
                // The corners are taken from the converted points through GPSUtils, so any number
                // of rings contributes to the bounds.
                this.topLeftCorner = GPSUtils.getTopLeftCorner(converterCoordinates);
                this.bottomRightCorner = GPSUtils.getBottomRightCorner(converterCoordinates);
            } else {
                this.topLeftCorner = new Location(90.0, -180.0);
                this.bottomRightCorner = new Location(-90.0, 180.0);
            }
        } else {
            this.topLeftCorner = new Location(90.0, -180.0);
            this.bottomRightCorner = new Location(-90.0, 180.0);
        }

        // The center is the midpoint of the corners: top 46 and bottom 45 give latitude 45.5, left
        // -74 and right -73 give longitude -73.5, and the whole-world default gives 0,0.
        double centerLatitude = topLeftCorner.getLatitude() - (topLeftCorner.getLatitude() - bottomRightCorner.getLatitude()) / 2.0;
        double centerLongitude = bottomRightCorner.getLongitude() - (bottomRightCorner.getLongitude() - topLeftCorner.getLongitude()) / 2.0;

        this.initialCenterLocation = new Location(centerLatitude, centerLongitude);

        // The base zoom is fixed at 12. The initial zoom divides as integers before Math.round, so
        // 0..22 gives 0 + 11 = 11 and 3..18 gives 3 + 7 = 10.
        this.baseOSMZoom = 12;
        this.initialOSMZoom = minOSMZoom + Math.round((maxOSMZoom - minOSMZoom) / 2);
        int tilePixelSize = 256;

        // The pixel size of the projection is the tile span at base zoom plus one, times 256:
        // corner tiles x 1200 and 1203 give 4 tiles, or 1024 pixels wide.
        OSMTile topLeftTile = OSMUtils.fromLocation(topLeftCorner, baseOSMZoom);
        OSMTile bottomRightTile = OSMUtils.fromLocation(bottomRightCorner, baseOSMZoom);

        int xWidth = bottomRightTile.getX() - topLeftTile.getX();
        int yWidth = bottomRightTile.getY() - topLeftTile.getY();

        MercatorProjectionImpl projection = new MercatorProjectionImpl(
                new Point(0, 0),
                topLeftCorner,
                new Point((xWidth + 1) * tilePixelSize, (yWidth + 1) * tilePixelSize),
                bottomRightCorner
        );

        // Reads map.getSize(), so the Map model must already be set; internalLoad assigns it
        // before calling this method.
        this.projectionProxy = new OSMProjectionProxy(projection, topLeftCorner, bottomRightCorner, baseOSMZoom, map.getSize());

        // The element factory captures the content display language at load time; a language
        // change takes effect only on the next load.
        this.mapElementFactory = new MapElementFactory(resourceManager, numberFactory, featureFactory,
                settingsManager.getContentDisplayLanguage(), tilePixelSize, projection, mapObjectService);
    }

    private void extractDatasourcesAndLayers(JSONMap jsContext, boolean applyEvoualaFilters) {
        // jsContext must not be null here; internalLoad calls this method only when js_context is
        // present.
        this.mapEventDataStream = new LiveMapDataStream<>("mapEvents", true, true, 0, asyncManager);

        JSONList datasources = jsContext.getList("datasources");

        // A default blue pin style, offset 25 down and not scalable, is registered first so it is
        // available to every layer.
        GenericNewMapControlStyle pinStyle = new GenericNewMapControlStyle();
        pinStyle.setId("defaultPin");
        pinStyle.setIcon(bitmapFactory.createMapIconForMapObject(GenericBitmapFactory.DrawableColor.BLUE));
        pinStyle.setOriginOffset(new Point(0, 25));
        pinStyle.setScalable(false);

        extractedStyles.add(pinStyle);

        // Local to one call, so streams are shared only between entries of the same description
        // and never across reloads.
        Map<Object, MapDataStream<?>> dataStreamsByIdentifiers = new HashMap<>();
        if (datasources != null) {
            List<MapLayer> datasourceMapLayers = new ArrayList<>();

            // The first raster layer is marked as base map. Raster layers go in front of those
            // already extracted: [A,B] with R1 then R2 becomes [R1,R2,A,B]; if the list starts
            // empty, R1 is appended and R2 is inserted before it, giving [R2,R1].
            boolean baseMapRegistered = false;
            int baseMapInsertionPosition = 0;
            for (int i = 0; i < datasources.size(); i++) {
                JSONMap datasource = datasources.getMap(i);
                Integer resourceId = datasource.getInt("resource_id");
                Integer refreshInterval = datasource.getInt("refresh_interval");

                // The id is "layer_<resource_id>" when resource_id exists (42 gives "layer_42"),
                // otherwise the layers string, otherwise the numeric id.
                String evoualaDatasourceId = null;
                if (resourceId != null) {
                    evoualaDatasourceId = "layer_" + resourceId.toString();
                }
                if (evoualaDatasourceId == null) {
                    evoualaDatasourceId = datasource.getString("layers");
                }
                if (evoualaDatasourceId == null) {
                    evoualaDatasourceId = datasource.getInt("id").toString();
                }

                boolean bypassManualLocation = datasource.getOptBoolean("bypass_manual_location", false);
                if (bypassManualLocation) {
                    manualLocationDataSources.add(evoualaDatasourceId);
                }

                String type = datasource.getString("type");
                // Only the raster subtype of tms and xyz is handled; any other subtype adds no
                // layer, stream or panel entry.
                if ("tms".equals(type) || "xyz".equals(type)) {
                    String subtype = datasource.getString("subtype");
                    if ("raster".equals(subtype)) {
                        JSONMap config = datasource.getMap("config");
                        if (config != null) {
                            String url = config.getString("url");
                            if (url != null) {
                                String tileUrl;
                                String layers = config.getString("layers");
                                if (layers != null) {
                                    // With a layers name, the layer is addressed as a TMS path: a
                                    // url ending in "…/tms/" with layers "base" becomes
                                    // "…/tms/1.0.0/base/{z}/{x}/{y}.png".
                                    tileUrl = url + "1.0.0/" + layers + "/{z}/{x}/{y}.png";
                                } else {
                                    // Otherwise ${x}, ${y} and ${z} become {x}, {y} and {z}, and
                                    // the {a-c} subdomain pattern is replaced with "a", so every
                                    // tile request goes to a single host.
                                    tileUrl = url.replace("${x}", "{x}").replace("${y}", "{y}").replace("${z}", "{z}").replace("{a-c}", "a");
                                }
                                Datasource config2 = new Datasource();
                                config2.setId(evoualaDatasourceId);
                                config2.setType(Datasource.Type.RASTER_TILE_SERVICE);
                                config2.setUrl(tileUrl);
                                if ("tms".equals(type)) {
                                    config2.setTileServerProtocol(Datasource.TileServerProtocol.TMS);
                                } else {
                                    config2.setTileServerProtocol(Datasource.TileServerProtocol.XYZ);
                                }
                                config2.setTileSize(appConfig.getDefaultTileServerTileSize());
                                config2.setImageFormat(appConfig.getDefaultTileServerImageFormat());
                                boolean isVisible = true;
                                if (datasource.hasValue("layer_config")) {
                                    JSONMap layerConfig = datasource.getMap("layer_config");
                                    if (layerConfig.hasValue("visible")) {
                                        isVisible = layerConfig.getBoolean("visible");
                                    }
                                }
                                // The random UUID in the id keeps raster layer ids distinct across
                                // reloads. Raster entries get no data stream and no layer-panel
                                // entry.
                                RasterTileLayer layer = new RasterTileLayer(config2.getId() + "_" + UUID.randomUUID().toString() + "_raster", tileProviderFactory.create(config2),
                                        httpServer, bitmapFactory, config2.getTileSize(), projectionProxy,
                                        featureAvailabilityManager, asyncManager, 0, null, false, false);
                                layer.setVisible(isVisible);
                                if (!baseMapRegistered) {
                                    layer.setBaseMap(true);
                                    baseMapRegistered = true;
                                }
                                if (extractedLayers.size() > 0) {
                                    extractedLayers.add(baseMapInsertionPosition, layer);
                                    baseMapInsertionPosition++;
                                } else {
                                    extractedLayers.add(layer);
                                }
                            }
                        }
                    }
                } else if ("wms".equals(type)) {
                    JSONMap config = datasource.getMap("config");
                    if (config != null) {
                        String baseUrl = config.getString("url");
                        if (baseUrl != null) {
                            StringBuilder url = new StringBuilder(baseUrl);
                            // Parameters are joined with "&" when the base URL already has a query
                            // string, and with "?" when it does not.
                            if (url.indexOf("?") >= 0) {
                                url.append("&");
                            } else {
                                url.append("?");
                            }
                            url.append("SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&FORMAT=image%2Fpng&TRANSPARENT=true&LAYERS=");
                            String layers = config.getString("layers");
                            if (layers != null) {
                                try {
                                    // UTF-8 is supported on every Java platform, so the exception
                                    // cannot occur; the layer names are URL-encoded before being
                                    // appended.
                                    url.append(URLEncoder.encode(layers, "UTF-8"));
                                } catch (UnsupportedEncodingException ignored) {
                                }
                            }
                            // Tiles are 256 by 256 in EPSG:3857, with the bounding box left as the
                            // {bbox-epsg-3857} placeholder.
                            url.append("&WIDTH=256&HEIGHT=256&CRS=EPSG%3A3857&STYLES=&BBOX={bbox-epsg-3857}");
                            // The WMS stream, layer and panel link use the datasource's numeric id
                            // rather than evoualaDatasourceId; resource_id defaults to 0 when
                            // absent.
                            String id = datasource.getInt("id").toString();
                            String datasourceUrl = url.toString();
                            WMSMapDataStream dataStream = new WMSMapDataStream(id, datasource.hasField("resource_id") ? datasource.getInt("resource_id") : 0, datasourceUrl, 1024,
                                    localHttpServer, authenticationManager, networkManager, clock, refreshInterval, asyncManager,
                                    geoJSONService, mapElementFactory, bitmapRepository, projectionProxy, proj4, datasource.getOptBoolean("interactive", true));

                            Datasource datasourceConfig = new Datasource();
                            datasourceConfig.setId(evoualaDatasourceId);
                            datasourceConfig.setType(Datasource.Type.WMS_SERVICE);
                            datasourceConfig.setUrl(datasourceUrl);
                            datasourceConfig.setTileServerProtocol(Datasource.TileServerProtocol.WMS);
                            datasourceConfig.setTileSize(appConfig.getDefaultTileServerTileSize());
                            datasourceConfig.setImageFormat(appConfig.getDefaultTileServerImageFormat());

                            // The factory is expected to return a WMSTileProvider for a
                            // WMS_SERVICE datasource; any other type fails this cast.
                            WMSTileProvider tileProvider = (WMSTileProvider) tileProviderFactory.create(datasourceConfig);
                            WMSLayer layer = new WMSLayer(id, projectionProxy, asyncManager, tileProvider, localHttpServer,
                                    bitmapFactory, datasourceConfig.getTileSize(), featureAvailabilityManager);
                            boolean isVisible = datasource.getOptBoolean("visible", true);
                            layer.setVisible(isVisible);
                            Float transparency = datasource.getFloat("transparency");
                            if (transparency != null) {
                                // transparency is a percentage turned into opacity: 30 gives 0.7.
                                layer.setOpacity(1 - (transparency / 100f));
                            }
                            extractedDataStreams.add(dataStream);
                            extractedLayers.add(layer);

                            MapLayer mapLayer = new MapLayer();
                            mapLayer.setTitle(new MultiValue<>(datasource.getString("name")));
                            // Once a saved state has been applied, the hidden change is announced
                            // to listeners; before that it is set silently.
                            if (hasAppliedSavedState()) {
                                mapLayer.setHiddenAndNotifyChanges(!layer.isVisible());
                            } else {
                                mapLayer.setHidden(!layer.isVisible());
                            }
                            mapLayer.setHideable(true);
                            mapLayer.setLinkedLayerMapObjectId(id);
                            datasourceMapLayers.add(mapLayer);
                        }
                    }
                } else if ("postgis".equals(type) || "process".equals(type)) {
                    // Each rule becomes a style plus a predicate selecting the features it applies
                    // to; a rule without a filter gets a null predicate.
                    V2PredicateConverter predicateConverter = new V2PredicateConverter();
                    List<StylePredicate> stylePredicates = new ArrayList<>();
                    List<StylePredicate> selectedStylePredicates = new ArrayList<>();
                    JSONList rules = datasource.getList("rules");
                    if (rules != null) {
                        for (int j = 0; j < rules.size(); j++) {
                            JSONMap rule = rules.getMap(j);
                            // The rule's numeric id becomes the style id, so predicates refer to
                            // styles by that string.
                            int styleId = rule.getInt("id");
                            JSONMap data = rule.getMap("data");
                            if (data != null) {
                                JSONMap filter = data.getMap("filter");
                                Predicate predicate;
                                if (filter != null) {
                                    predicate = predicateConverter.convert(filter);
                                } else {
                                    predicate = null;
                                }
                                JSONList styles = data.getList("styles");
                                GenericNewMapControlStyle markerStyle = null;
                                // Only the first style of each rule is read; further entries are
                                // ignored.
                                if (styles != null && styles.size() > 0) {
                                    JSONMap style = styles.getMap(0);
                                    String geometryType = datasource.getString("geometry_type");
                                    String colorStr = style.getString("color");
                                    Color color = null;
                                    if (colorStr != null) {
                                        color = new Color(colorStr);
                                    }
                                    String outlineColorStr = style.getString("outlinecolor");
                                    Color outlineColor = null;
                                    if (outlineColorStr != null) {
                                        outlineColor = new Color(outlineColorStr);
                                    }
                                    // A width field takes precedence over outlinewidth as stroke
                                    // width: width 0 and outlinewidth 1.5 give 1.5. Width is read
                                    // as a number for polygons and parsed from a string otherwise.
                                    int size = 0;
                                    if (style.hasField("size")) {
                                        size = style.getInt("size");
                                    }
                                    double strokeWidth = 0;
                                    if (style.hasField("outlinewidth")) {
                                        strokeWidth = style.getDouble("outlinewidth");
                                    }
                                    double width = 0;
                                    if (style.hasField("width")) {
                                        if ("polygon".equals(geometryType) || "multipolygon".equals(geometryType)) {
                                            width = style.getDouble("width");
                                        } else {
                                            width = Double.parseDouble(style.getString("width"));
                                        }
                                    }

                                    markerStyle = new GenericNewMapControlStyle();
                                    markerStyle.setId(Integer.toString(styleId));
                                    markerStyle.setFillColor(color);
                                    markerStyle.setStrokeColor(outlineColor);
                                    markerStyle.setSymbol(new V2SymbolConverter().convert(style));
                                    markerStyle.setStrokeWidth(width == 0 ? strokeWidth : width);
                                    // The zoom range of the style comes from layer_config
                                    // resolutions; without layer_config the style carries no zoom
                                    // limits.
                                    if (datasource.hasValue("layer_config")) {
                                        JSONMap layerConfig = datasource.getMap("layer_config");
                                        markerStyle.setMinOSMZoom(getMinOSMZoomFromLayerConfig(layerConfig));
                                        markerStyle.setMaxOSMZoom(getMaxOSMZoomFromLayerConfig(layerConfig));
                                    }
                                    if ("point".equals(geometryType)) {
                                        // For points the radius is the size, and the label sits
                                        // 0.6 of the diameter over 20 below the anchor: size 10
                                        // gives 0.6 * 20 / 20 = 0.6.
                                        markerStyle.setRadius(size);
                                        double anchorX = 0;
                                        double anchorY = 0.6 * (markerStyle.getRadius() * 2) / 20.0f;

                                        markerStyle.setLabelOriginOffset(new Point(anchorX, anchorY));
                                        markerStyle.setIcon(getIconForStyle(markerStyle));
                                    } else {
                                        // For lines and polygons, lines use the fill color as
                                        // stroke with no fill; a matching "<id>_selected" style
                                        // draws a fixed highlight two units wider, so stroke 3
                                        // becomes 5. Point rules get no selected style.
                                        markerStyle.setScalableStrokeWidth(false);
                                        if ("linestring".equals(geometryType) || "multilinestring".equals(geometryType)) {
                                            markerStyle.setStrokeColor(color);
                                            markerStyle.setFillColor(null);
                                        }
                                        GenericNewMapControlStyle selectedMarkerStyle = new GenericNewMapControlStyle();
                                        selectedMarkerStyle.setId(markerStyle.getId() + "_selected");
                                        selectedMarkerStyle.setScalableStrokeWidth(false);
                                        Color selectedColor = new Color("#25b4f0");
                                        selectedMarkerStyle.setStrokeColor(selectedColor);
                                        selectedMarkerStyle.setStrokeWidth(markerStyle.getStrokeWidth() + 2);
                                        selectedStylePredicates.add(new StylePredicate(selectedMarkerStyle.getId(), predicate));
                                        extractedStyles.add(selectedMarkerStyle);
                                    }
                                }
                                JSONMap label = data.getMap("label");
                                // Label settings are applied only when the rule produced a style;
                                // an outline width of zero or less is ignored.
                                if (label != null && markerStyle != null) {
                                    if (label.hasField("color")) {
                                        String labelColorStr = label.getString("color");
                                        if (labelColorStr != null) {
                                            markerStyle.setLabelColor(new Color(labelColorStr));
                                        }
                                    }
                                    if (label.hasField("outlinecolor")) {
                                        String labelColorStr = label.getString("outlinecolor");
                                        if (labelColorStr != null) {
                                            markerStyle.setLabelOutlineColor(new Color(labelColorStr));
                                        }
                                    }
                                    if (label.hasField("outlinewidth")) {
                                        float labelOutline = label.getFloat("outlinewidth");
                                        if (labelOutline > 0) {
                                            markerStyle.setLabelOutlineWidth(labelOutline);
                                        }
                                    }
                                    if (label.hasField("align")) {
                                        String align = label.getString("align");
                                        if (align != null) {
                                            markerStyle.setTextAnchor(align);
                                        }
                                    }
                                }
                                // Style and predicate are registered together so layers can look
                                // the style up by id.
                                if (markerStyle != null) {
                                    StylePredicate stylePredicate = new StylePredicate(markerStyle.getId(), predicate);
                                    stylePredicates.add(stylePredicate);
                                    extractedStyles.add(markerStyle);
                                }
                            }
                        }
                    }

                    // Visibility defaults to true and can be turned off by layer_config; a
                    // default_label also enables labels on the layers below.
                    boolean isVisible = true;
                    String defaultLabel = null;
                    if (datasource.hasValue("layer_config")) {
                        JSONMap layerConfig = datasource.getMap("layer_config");
                        if (layerConfig.hasValue("visible")) {
                            isVisible = layerConfig.getBoolean("visible");
                        }
                        if (layerConfig.hasValue("default_label")) {
                            defaultLabel = layerConfig.getString("default_label");
                        }
                    }
                    String geometryType = datasource.getString("geometry_type");
                    // Editing needs the editable flag, a geometry type containing neither "Multi"
                    // nor "Collection", and a type other than process.
                    boolean editable = datasource.getOptBoolean("editable", false) && !geometryType.contains("Multi") && !geometryType.contains("Collection") && !"process".equals(type);
                    boolean suggestible = datasource.getOptBoolean("suggestible", false);
                    boolean subscribable = datasource.getOptBoolean("subscribable", false);
                    boolean queryable = datasource.getOptBoolean("queryable", true);

                    // Relies on extractForms having run first; the form's image fields decide
                    // which response processors the stream gets.
                    Form evoualaForm = extractedFormsByEvoualaDatasourceIds.get(resourceId);
                    List<EvoualaAPIResponseProcessor> fieldProcessors = extractFieldProcessorsForForm(evoualaForm);
                    // A status stream registered for this datasource id takes precedence over the
                    // "default" one; without either the value is null.
                    MapDataStream<MapObjectStatus> statusStream = lookForStatusDataStreamsLinkedToThisLayer(evoualaDatasourceId);

                    // Evouala filters are only read when enabled in the mobile app config
                    List<EvoualaFilter> evoualaFilters = null;
                    String originalDynamicFormId = null;
                    // Filters get ids "s_0", "s_1" in list order; an entry with
                    // datetime_manipulation builds the date-time variant.
                    if (applyEvoualaFilters) {
                        originalDynamicFormId = datasource.getString("original_dynamic_form_id");
                        JSONList filters = datasource.getList("evouala_filters");
                        if (filters != null) {
                            evoualaFilters = new ArrayList<>();
                            for (int j = 0; j < filters.size(); j++) {
                                JSONMap filterJSON = filters.getMap(j);
                                EvoualaFilter filter;
                                if (filterJSON.get("datetime_manipulation") != null) {
                                    filter = new DateTimeManipulationEvoualaFilter("s_" + j, filterJSON.getString("value"), filterJSON.getMap("datetime_manipulation"));
                                } else {
                                    filter = new NormalEvoualaFilter("s_" + j, filterJSON.getString("value"));
                                }
                                evoualaFilters.add(filter);
                            }
                        }
                    }

                    // Reuse the data stream already created for an identical datasource configuration
                    Object cacheKey = ArrayUtils.newList(resourceId, geometryType, editable, suggestible, subscribable, fieldProcessors, evoualaFilters, originalDynamicFormId);
                    // The key compares its eight values in order, so a later entry with the same
                    // key reuses the first stream; its name, id, status stream, queryable flag,
                    // default label and refresh interval are then ignored.
                    EvoualaDatasourceMapDataStream dataStream = UnsafeCastUtils.cast(dataStreamsByIdentifiers.get(cacheKey));
                    if (dataStream == null) {
                        dataStream = new EvoualaDatasourceMapDataStream(evoualaDatasourceId, datasource.getString("name"), -1, evoualaRestAPIService, geoJSONService,
                                mapElementFactory, featureAvailabilityManager, bitmapRepository, resourceId, geometryType,
                                null, editable, suggestible, subscribable, queryable, defaultLabel,
                                projectionProxy, fieldProcessors, evoualaServerName, null,
                                null, authenticationManager, statusStream, map, evoualaFilters, originalDynamicFormId, refreshInterval, asyncManager);
                        extractedDataStreams.add(dataStream);
                        dataStreamsByIdentifiers.put(cacheKey, dataStream);
                    }
                    // Two filter streams split the source into annotations and shapes, and an
                    // empty live stream holds selected shapes. Their UUID ids keep them separate
                    // even when the source stream is shared.
                    FilterMapDataStream<MapElement, Annotation> anotherDataStream = new FilterMapDataStream<>(dataStream.getId() + "_" + UUID.randomUUID().toString() + "_annotations", false, true, dataStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(MapElement value) {
                            return value instanceof Annotation;
                        }
                    }, refreshInterval, asyncManager);
                    FilterMapDataStream<MapElement, Shape> anotherDataStream2 = new FilterMapDataStream<>(dataStream.getId() + "_" + UUID.randomUUID().toString() + "_shapes", false, true, dataStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(MapElement value) {
                            return value instanceof Shape;
                        }
                    }, refreshInterval, asyncManager);
                    LiveMapDataStream<Shape> dataStream2 = new LiveMapDataStream<>(dataStream.getId() + "_" + UUID.randomUUID().toString() + "_selectedShapes", false, false, refreshInterval, asyncManager);
                    extractedDataStreams.add(anotherDataStream);
                    extractedDataStreams.add(anotherDataStream2);
                    extractedDataStreams.add(dataStream2);

                    // Labels are enabled only for a non-blank default label; the shape layer also
                    // receives the selected-shapes stream.
                    ShapeLayer shapeLayer = new ShapeLayer(anotherDataStream2.getId(), anotherDataStream2, dataStream2, ShapeLayer.NORMAL_STYLE,
                            projectionProxy, null, stylePredicates, selectedStylePredicates,
                            null, extractedStyles, null, asyncManager, defaultLabel != null && !defaultLabel.trim().isEmpty(), null);
                    shapeLayer.setVisible(isVisible);
                    shapeLayer.setAllowOverlap(false);
                    extractedLayers.add(shapeLayer);

                    AnnotationLayer annotationLayer = new AnnotationLayer(anotherDataStream.getId(), anotherDataStream, null, AnnotationLayer.NORMAL_STYLE,
                            projectionProxy, null, stylePredicates, selectedStylePredicates,
                            null, extractedStyles, null, asyncManager, defaultLabel != null && !defaultLabel.trim().isEmpty());
                    annotationLayer.setVisible(isVisible);
                    annotationLayer.setAllowOverlap(false);
                    extractedLayers.add(annotationLayer);

                    // With a status stream, status-styled copies of both layers are added and the
                    // two sets show opposite visibility based on getStatusVisibility for this
                    // application id, overriding layer_config visibility.
                    if (statusStream != null) {
                        ShapeLayer statusShapeLayer = new ShapeLayer(anotherDataStream2.getId() + "_statusVisibleShapes", anotherDataStream2, null, ShapeLayer.STATUS_VISIBLE_STYLE,
                                projectionProxy, null, stylePredicates, selectedStylePredicates,
                                null, extractedStyles, null, asyncManager, defaultLabel != null && !defaultLabel.trim().isEmpty(), null);
                        statusShapeLayer.setAllowOverlap(false);

                        extractedLayers.add(statusShapeLayer);

                        AnnotationLayer statusAnnotationLayer = new AnnotationLayer(anotherDataStream.getId() + "_statusVisibleShapes", anotherDataStream, null, AnnotationLayer.STATUS_VISIBLE_STYLE,
                                projectionProxy, null, stylePredicates, selectedStylePredicates,
                                null, extractedStyles, null, asyncManager, defaultLabel != null && !defaultLabel.trim().isEmpty());
                        statusAnnotationLayer.setAllowOverlap(false);

                        extractedLayers.add(statusAnnotationLayer);

                        boolean statusVisibility = getStatusVisibility(null, String.valueOf(this.getApplicationId()), "");
                        shapeLayer.setVisible(!statusVisibility);
                        statusShapeLayer.setVisible(statusVisibility);
                        annotationLayer.setVisible(!statusVisibility);
                        statusAnnotationLayer.setVisible(statusVisibility);
                    }

                    // The selected-shapes layer has its labels always off and follows layer_config
                    // visibility.
                    ShapeLayer selectedShapeLayer = new ShapeLayer(dataStream2.getId(), dataStream2, null, ShapeLayer.SELECTED_STYLE,
                            projectionProxy, null, stylePredicates, selectedStylePredicates,
                            null, extractedStyles, null, asyncManager, false, null);
                    selectedShapeLayer.setVisible(isVisible);
                    selectedShapeLayer.setAllowOverlap(false);
                    extractedLayers.add(selectedShapeLayer);

                    // Each entry starts visible and links to the source stream id, so entries that
                    // share a stream share a link id.
                    MapLayer mapLayer = new MapLayer();
                    mapLayer.setTitle(new MultiValue<>(datasource.getString("name")));
                    mapLayer.setHiddenAndNotifyChanges(false);
                    mapLayer.setHideable(true);

                    // Link map layer with map datastream
                    if (dataStream != null) {
                        mapLayer.setLinkedLayerMapObjectId(dataStream.getId());
                    }

                    datasourceMapLayers.add(mapLayer);
                }
            }
            // Entries are appended in reverse order after those from the mobile config:
            // datasources A, B, C appear as C, B, A.
            if (datasourceMapLayers.size() > 0) {
                for (int i = datasourceMapLayers.size() - 1; i >= 0; i--) {
                    extractedMapLayers.add(datasourceMapLayers.get(i));
                }
            }
        }

        // The shape-edition stream is split into path and point layers; its own styles are added
        // to the shared style list.
        this.shapeEditionDataStream = new ShapeEditionMapDataStream("shape_edition", featureFactory,
                bitmapFactory, bitmapRepository, projectionProxy, 0, asyncManager);
        extractedDataStreams.add(shapeEditionDataStream);

        FilterMapDataStream<MapElement, Shape> shapesStream = new FilterMapDataStream<>("shape_edition_path", shapeEditionDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Shape;
            }
        }, 0, asyncManager);
        FilterMapDataStream<MapElement, Annotation> annotationsStream = new FilterMapDataStream<>("shape_edition_points", shapeEditionDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Annotation;
            }
        }, 0, asyncManager);
        ShapeLayer layer = new ShapeLayer("shape_edition_path", shapesStream, null, ShapeLayer.NORMAL_STYLE,
                projectionProxy, null, null, null,
                null, extractedStyles, null, asyncManager, false, null);
        extractedLayers.add(layer);
        AnnotationLayer annotationLayer = new AnnotationLayer("shape_edition_annotation", annotationsStream, null, AnnotationLayer.NORMAL_STYLE,
                projectionProxy, null, null, null,
                null, extractedStyles, null, asyncManager, false);
        extractedLayers.add(annotationLayer);

        extractedStyles.addAll(shapeEditionDataStream.getNeededStyles());

        // Recorded activities are split the same way into shape, selected-shape and annotation
        // layers; their searchable objects feed the base class's visibility attributes as they
        // arrive.
        this.recordedActivityDataStream = new RecordedActivityMapDataStream("recordedActivity", featureFactory,
                bitmapFactory, bitmapRepository, resourceManager, recordedActivityService, authenticationManager, null, null, applicationId, bitmapFactory.createFromResource(FromOMBMapSpecResources.RECORDED_ACTIVITIES_ICON), projectionProxy, 0, asyncManager);
        recordedActivityDataStream.observeSearchableObjects().subscribe(new BaseObserver<List<SearchableObject>>() {
            @Override
            public void next(List<SearchableObject> searchableObjects) {
                initializeSearchableObjectsVisibilityAttribute(String.valueOf(getApplicationId()), "", searchableObjects);
            }
        });

        MapDataStream<Shape> anotherRecordedActivityDataStream = UnsafeCastUtils.cast(new FilterMapDataStream<MapElement, Shape>("recordedActivityShapes", recordedActivityDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Shape;
            }
        }, 0, asyncManager));
        MapDataStream<Annotation> anotherRecordedActivityDataStream2 = UnsafeCastUtils.cast(new FilterMapDataStream<MapElement, Annotation>("recordedActivityAnnotations", recordedActivityDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Annotation;
            }
        }, 0, asyncManager));
        LiveMapDataStream<Shape> anotherRecordedActivityDataStream3 = new LiveMapDataStream<>("recordedActivitySelectedShapes", false, false, 0, asyncManager);
        ShapeLayer shapeLayer3 = new ShapeLayer(anotherRecordedActivityDataStream.getId(), anotherRecordedActivityDataStream, anotherRecordedActivityDataStream3,
                ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
        ShapeLayer shapeLayer4 = new ShapeLayer(anotherRecordedActivityDataStream3.getId(), anotherRecordedActivityDataStream3, null,
                ShapeLayer.SELECTED_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
        AnnotationLayer annotationLayer2 = new AnnotationLayer(anotherRecordedActivityDataStream2.getId(), anotherRecordedActivityDataStream2, null,
                AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null,
                null, null, null, asyncManager, false);

        extractedDataStreams.add(recordedActivityDataStream);
        extractedDataStreams.add(anotherRecordedActivityDataStream);
        extractedDataStreams.add(anotherRecordedActivityDataStream3);
        extractedDataStreams.add(anotherRecordedActivityDataStream2);

        extractedLayers.add(shapeLayer3);
        extractedLayers.add(shapeLayer4);
        extractedLayers.add(annotationLayer2);

        // Only the two filter streams of the GPS-recorder stream are registered in
        // extractedDataStreams, so it is released by name in unload.
        this.gpsRecorderStateDataStream = new GPSRecorderStateMapDataStream("gpsRecorderState", bitmapFactory, bitmapRepository, featureFactory, projectionProxy, gpsManager, 0, asyncManager);
        MapDataStream<Shape> anotherGpsRecorderStateDataStream = UnsafeCastUtils.cast(new FilterMapDataStream<MapElement, Shape>("gpsRecorderStateShapes", gpsRecorderStateDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Shape;
            }
        }, 0, asyncManager));
        MapDataStream<Annotation> anotherGpsRecorderStateDataStream2 = UnsafeCastUtils.cast(new FilterMapDataStream<MapElement, Annotation>("gpsRecorderStateAnnotations", gpsRecorderStateDataStream, new FilterMapDataStream.Filter<MapElement>() {
            @Override
            public boolean canIncludeValue(MapElement value) {
                return value instanceof Annotation;
            }
        }, 0, asyncManager));
        ShapeLayer layer2 = new ShapeLayer(anotherGpsRecorderStateDataStream.getId(), anotherGpsRecorderStateDataStream, null, ShapeLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false, null);
        AnnotationLayer annotationLayer3 = new AnnotationLayer(anotherGpsRecorderStateDataStream2.getId(), anotherGpsRecorderStateDataStream2, null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false);

        extractedDataStreams.add(anotherGpsRecorderStateDataStream);
        extractedDataStreams.add(anotherGpsRecorderStateDataStream2);
        extractedLayers.add(layer2);
        extractedLayers.add(annotationLayer3);

        // Backtrace dots from the local GPS tracker are drawn as always-visible annotations
        // without overlap.
        BacktraceMapDataStream backtraceStream = new BacktraceMapDataStream("backtraceDots", false, false, localGPSTracker, featureFactory, bitmapRepository, projectionProxy, bitmapFactory, 0, asyncManager);
        extractedDataStreams.add(backtraceStream);

        AnnotationLayer backtraceLayer = new AnnotationLayer(backtraceStream.getId(), UnsafeCastUtils.cast(backtraceStream), null, AnnotationLayer.NORMAL_STYLE, projectionProxy, null, null, null, null, null, null, asyncManager, false);
        backtraceLayer.setVisible(true);
        backtraceLayer.setAllowOverlap(false);
        extractedLayers.add(backtraceLayer);
    }

    private float getMinOSMZoomFromLayerConfig(JSONMap layerConfig) {
        // The maxresolution (coarsest) value maps to the minimum zoom; without the key, 0 is
        // passed to the converter.
        float maxResolution = 0;
        if (layerConfig.hasValue("maxresolution")) {
            maxResolution = layerConfig.getFloat("maxresolution");
        }
        return OSMUtils.convertMercatorResolutionToMapboxZoomLevel(maxResolution);
    }

    private float getMaxOSMZoomFromLayerConfig(JSONMap layerConfig) {
        // Mirrors the previous method: minresolution (finest) maps to the maximum zoom, with 0
        // passed when the key is absent.
        float minResolution = 0;
        if (layerConfig.hasValue("minresolution")) {
            minResolution = layerConfig.getFloat("minresolution");
        }
        return OSMUtils.convertMercatorResolutionToMapboxZoomLevel(minResolution);
    }

    private MapDataStream<MapObjectStatus> lookForStatusDataStreamsLinkedToThisLayer(String evoualaDatasourceId) {
        // "layer_7" uses its own status stream when one is registered, otherwise the "default"
        // one; without either the result is null.
        MapDataStream<MapObjectStatus> result = statusDataStreamsMapping.get(evoualaDatasourceId);
        if (result == null) {
            result = statusDataStreamsMapping.get("default");
        }
        return result;
    }

    private void extractMobileAppConfig(JSONMap mobileAppConfig) {
        // Converts the mobile config into the Map model, gives it the application id, publishes it
        // to the shared MapContext when one exists, and stores it as this spec's map.
        V2MapConverter mapConverter = new V2MapConverter(null, null, null, numberFactory, null, null, mapObjectService, bitmapFactory, asyncManager);
        com.raldelio.ondagocommon.model.Map extractedMap = mapConverter.convert(mobileAppConfig);
        extractedMap.setId(applicationId.toString());
        if (MapContext.sharedInstance() != null) {
            MapContext.sharedInstance().setMap(extractedMap);
        }
        this.map = extractedMap;
    }

    /**
     * Order matters: status streams must be registered before extractDatasourcesAndLayers looks
     * them up, and internalLoad calls this method before that extraction.
     */
    private void processMobileAppConfig(JSONMap mobileAppConfig) {
        if (map.getMapLayers() != null) {
            extractedMapLayers.addAll(map.getMapLayers());
        }
        if (map.getStyles() != null) {
            for (MapStyle style : map.getStyles()) {
                // Each Map style is wrapped at this spec's base zoom of 12, which
                // extractProjectionInfo has already set.
                NewMapControlStyle newStyle = new MapStyleNewMapControlStyle(style, bitmapRepository, this.getBaseOSMZoom());
                extractedStyles.add(newStyle);
            }
        }
        createEvoualaStatusMapDataStreams(map);
        extractMapDataStreamsForDatasource(map.getDatasources());
        extractNewMapControlLayersAndAssociatedMapLayersForLayerMapObjects(map.getObjects(), map.getDatasources());
        extractCustomMapActions(mobileAppConfig);
        extractWorkflows(mobileAppConfig);
        extractGeofences(mobileAppConfig);
    }

    private void createEvoualaStatusMapDataStreams(com.raldelio.ondagocommon.model.Map map) {
        if (map.getEvoualaStatuses() != null) {
            int idx = 0;
            for (EvoualaStatus status : map.getEvoualaStatuses()) {
                // Each status gets a stream "status_<index>" whose load results become map events
                // through the two handlers below.
                MapDataStream<MapObjectStatus> statusDataStream = new MapObjectStatusMapDataStream("status_" + idx, mapObjectStatusService, featureAvailabilityManager, networkManager, null, null, map, status, new MapObjectStatusMapDataStream.MapObjectStatusLoadedCallback() {
                    @Override
                    public void handleSuccess(boolean cacheUsed, long retrievalTimeMillis) {
                        handleMapObjectStatusLoadedSuccessfully(cacheUsed, retrievalTimeMillis);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        handleMapObjectStatusFailedToLoad(error);
                    }
                }, 0, asyncManager);
                statusDataStreams.add((MapObjectStatusMapDataStream) statusDataStream);

                // A second stream under the same key wraps both in a concentrator that keeps the
                // first stream's id, and further ones join it: two statuses without layers make
                // "default" a concentrator "status_0" over both.
                if (status.getLayerIds().isEmpty()) { // if we do not have any connected layers
                    if (statusDataStreamsMapping.containsKey("default")) {
                        MapDataStream<MapObjectStatus> defaultSt = statusDataStreamsMapping.get("default");
                        if (defaultSt instanceof MapObjectStatusMapDataStream) {
                            ConcentratorMapDataStream<MapObjectStatus> newStream = new ConcentratorMapDataStream<>(defaultSt.getId(), 0, asyncManager, false, true);
                            newStream.addDataStream(defaultSt);
                            newStream.addDataStream(statusDataStream);
                            statusDataStreamsMapping.put("default", newStream);
                        } else if (defaultSt instanceof ConcentratorMapDataStream) {
                            ((ConcentratorMapDataStream<MapObjectStatus>) defaultSt).addDataStream(statusDataStream);
                        }
                    } else {
                        statusDataStreamsMapping.put("default", statusDataStream);
                    }
                } else {
                    // A status tied to several layers registers the same stream under each
                    // "layer_<id>" key.
                    for (String layerId : status.getLayerIds()) {
                        if (statusDataStreamsMapping.containsKey("layer_" + layerId)) {
                            MapDataStream<MapObjectStatus> defaultSt = statusDataStreamsMapping.get("layer_" + layerId);
                            if (defaultSt instanceof MapObjectStatusMapDataStream) {
                                ConcentratorMapDataStream<MapObjectStatus> newStream = new ConcentratorMapDataStream<>(defaultSt.getId(), 0, asyncManager, false, true);
                                newStream.addDataStream(defaultSt);
                                newStream.addDataStream(statusDataStream);
                                statusDataStreamsMapping.put("layer_" + layerId, newStream);
                            } else if (defaultSt instanceof ConcentratorMapDataStream) {
                                ((ConcentratorMapDataStream<MapObjectStatus>) defaultSt).addDataStream(statusDataStream);
                            }
                        } else {
                            statusDataStreamsMapping.put("layer_" + layerId, statusDataStream);
                        }
                    }
                }
                idx++;
            }
        }
    }

    private void extractDatasourcesAndLayersFromApplicationConfig() {
        // Default datasources and layers from the application configuration come after those from
        // the description.
        if (appConfig.getDefaultDatasources() != null) {
            extractMapDataStreamsForDatasource(appConfig.getDefaultDatasources());
        }
        if (appConfig.getDefaultLayers() != null) {
            extractNewMapControlLayersAndAssociatedMapLayersForLayerMapObjects(appConfig.getDefaultLayers(), appConfig.getDefaultDatasources());
        }
    }

    private void extractMapDataStreamsForDatasource(List<Datasource> datasources) {
        if (datasources != null) {
            for (Datasource datasource : datasources) {
                // Streams come from the base class's factory; null entries are skipped.
                List<MapDataStream<?>> dataStreams = createDataStreamsForDatasource(datasource,
                        null, projectionProxy, mapElementFactory, bitmapRepository, null, null, proj4);
                for (MapDataStream<?> dataStream : dataStreams) {
                    if (dataStream != null) {
                        extractedDataStreams.add(dataStream);
                    }
                }
            }
        }
    }

    private void extractNewMapControlLayersAndAssociatedMapLayersForLayerMapObjects(List<MapObject> mapObjects, List<Datasource> datasourceConfigs) {
        if (mapObjects != null) {
            int idx = 0;
            for (MapObject mapObject : mapObjects) {
                if (mapObject.getDatasourceId() != null) {
                    Datasource datasource = findDatasourceById(mapObject.getDatasourceId(), datasourceConfigs);
                    if (datasource != null) {
                        // The object id gets its list index as suffix: "roads" at index 2 becomes
                        // "roads_2". The layers and the panel entry use the new id.
                        mapObject.setId(mapObject.getId() + "_" + idx);
                        List<NewMapControlLayer<?>> layersForDatasource = createLayersForDatasource(projectionProxy, bitmapRepository, mapObject.getId(), datasource, mapObject, false, null, extractedDataStreams, extractedLayers, null);
                        int idx2 = idx + 1;
                        for (NewMapControlLayer<?> layer : layersForDatasource) {
                            if (layer != null) {
                                // When the first layer is a raster or Mapbox style layer and more
                                // than one exists, new layers go in from position idx + 1 so they
                                // stay above the base: [R, X] with idx 0 inserts at 1.
                                if (extractedLayers.size() > 1 && idx2 < extractedLayers.size() && (extractedLayers.get(0) instanceof RasterTileLayer || extractedLayers.get(0) instanceof MapboxStyleLayer)) {
                                    extractedLayers.add(idx2, layer);
                                    idx2++;
                                } else {
                                    extractedLayers.add(layer);
                                }
                            }
                        }
                    }
                }
                // Objects are listed in the panel even without a datasource; hideable, premium and
                // Mapbox-style flags are copied.
                if (mapObject.isVisibleInLayersPanel()) {
                    MapLayer mapLayer = new MapLayer();
                    mapLayer.setTitle(mapObject.getName());
                    mapLayer.setHideable(mapObject.isHideable());
                    mapLayer.setLinkedLayerMapObjectId(mapObject.getId());
                    mapLayer.setPremium(mapObject.isPremium());
                    if (mapObject.isMapboxStyle()) {
                        mapLayer.setForMapObjectMapboxStyle(true);
                    }
                    if (hasAppliedSavedState()) {
                        mapLayer.setHiddenAndNotifyChanges(mapObject.isHidden());
                    } else {
                        mapLayer.setHidden(mapObject.isHidden());
                    }
                    // defaultHidden keeps the configured value, while hidden may follow the saved
                    // state.
                    mapLayer.setDefaultHidden(mapObject.isHidden());
                    List<MapLegendItem> legendItems = mapObject.getLegendItems();
                    // Each legend item becomes a panel entry with its name, color and stroke
                    // pattern.
                    if (legendItems != null) {
                        List<MapLayerEntry> entries = new ArrayList<>();
                        for (MapLegendItem legendItem : legendItems) {
                            MapLayerEntry entry = new MapLayerEntry();
                            entry.setTitle(legendItem.getName());
                            entry.setStrokeColor(legendItem.getColor());
                            entry.setStrokePattern(legendItem.getStrokePattern());
                            entries.add(entry);
                        }
                        mapLayer.setEntries(entries);
                    }
                    extractedMapLayers.add(mapLayer);
                }
                idx++;
            }
        }
    }

    private void extractCustomMapActions(JSONMap mobileAppConfig) {
        // Running actions are stopped before they are replaced so none from a previous load keeps
        // running.
        for (MapAction<?> action : customMapActions) {
            action.stop();
        }
        customMapActions.clear();
        JSONList customActions = mobileAppConfig.getList("map_custom_actions");
        if (customActions == null) {
            // The second key is read only when map_custom_actions is absent.
            customActions = mobileAppConfig.getList("evcollect_buttons");   // Fallback key
        }
        if (customActions != null) {
            for (JSONMap buttonConfig : (Iterable<JSONMap>) (Iterable) customActions) {
                Workflow workflow = mapService.getWorkflowConverter().convert(buttonConfig);
                // The icon is loaded from the workflow's URL, with the generic action button
                // passed to the bitmap factory; the action takes the workflow's id.
                GenericBitmap icon = bitmapFactory.createFromUrl(workflow.getIconUrl(), 0, 0, false, true, bitmapFactory.genericActionButton());
                customMapActions.add(mapActionFactory.createExecuteWorkflowAction(workflow.getId(), icon, workflow));
            }
        }
    }

    private void extractWorkflows(JSONMap mobileAppConfig) {
        JSONMap workflows = mobileAppConfig.getMap("workflows");
        if (workflows != null) {
            JSONMap onOpen = workflows.getMap("onOpen");
            if (onOpen != null) {
                Workflow wf = mapService.getWorkflowConverter().convert(onOpen);
                if (wf != null) {
                    // The opening action runs the onOpen workflow with no icon.
                    this.openingMapAction = new ExecuteWorkflowAction(wf.getId(), null, wf);
                }
            }
        }
    }

    private void extractGeofences(JSONMap mobileAppConfig) {
        JSONMap geofencesDatasource = mobileAppConfig.getMap("geofences_datasource");
        if (geofencesDatasource != null) {
            int geofenceDatasourceId = geofencesDatasource.getInt("id");
            // refresh_rate is in seconds; 0 or less schedules nothing, and 300 gives a query every
            // 300000 ms starting at once.
            int refreshRate = geofencesDatasource.getInt("refresh_rate");
            if (refreshRate > 0) {
                // Only one geofence timer is kept; an earlier one is cancelled before the new one
                // is created.
                if (geofencesRefreshTimer != null) {
                    geofencesRefreshTimer.cancel();
                }
                this.geofencesRefreshTimer = new Timer();
                this.geofencesRefreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!geofencesRefreshPaused) {
                            System.out.println("FromEvoualaAppMapSpec: refreshing geofences");
                            evoualaRestAPIService.queryDatasource(evoualaServerName, geofenceDatasourceId, null, null, null, new EvoualaRestAPIService.QueryCallback() {
                                @Override
                                public void handleSuccess(JSONMap result, boolean cacheUsed) {
                                    // On status 1 the application's notifications are deleted and
                                    // rebuilt from the returned features; a failed query changes
                                    // nothing.
                                    if (result.hasField("status") && result.getInt("status") == 1) {   // Success
                                        EvoualaGeofenceConverter converter = new EvoualaGeofenceConverter(appConfig, authenticationManager, applicationId);

                                        // Remove the application's notifications
                                        notificationManager.deleteNotificationForApplication(applicationId, null);

                                        // Recreate them
                                        JSONList features = result.getList("features");
                                        List<Notification> notifications = converter.convert(features);
                                        notificationManager.scheduleLocalNotifications(notifications);
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError error) {

                                }
                            });
                        }
                    }
                }, 0, refreshRate * 1000L);
            }
        }
    }

    private void extractForms(JSONMap jsContext) {
        // Build a form for each Evouala datasource
        JSONList evoualaDatasources = jsContext.getList("datasources");

        if (evoualaDatasources != null) {
            for (int i = 0; i < evoualaDatasources.size(); i++) {
                JSONMap datasource = evoualaDatasources.getMap(i);
                // A form is built for every datasource, whatever its type, so later lookups by
                // resource_id find one.
                JSONList fields = datasource.getList("fields");
                JSONList attributes = datasource.getList("attributes");
                JSONList tabs = datasource.getList("tabs");
                int dynamicFormId = 0;
                // A missing dynamic_form_id throws and leaves 0, which selects the builder without
                // a form id.
                try {
                    dynamicFormId = datasource.getInt("dynamic_form_id");
                } catch (Exception ignored) {
                }
                // Forms default to editable here, while data streams default to not editable.
                boolean formNatureEditable = datasource.getOptBoolean("editable", true);
                Form form;
                if (dynamicFormId != 0) {
                    form = formService.buildFormFromEvoualaDatasourceFields(attributes, fields, tabs, "uuid", dynamicFormId, formNatureEditable);
                } else {
                    form = formService.buildFormFromEvoualaDatasourceFields(attributes, fields, tabs, "uuid", formNatureEditable);
                }
                if (form != null) {
                    String evoualaTitleTemplate = datasource.getString("feature_title_template");
                    // Blank templates are skipped so the form keeps its default title and
                    // description.
                    if (evoualaTitleTemplate != null && !evoualaTitleTemplate.trim().isEmpty()) {
                        form.setEvoualaTitleTemplate(new MultiValue<String>(evoualaTitleTemplate));
                    }
                    String evoualaDescriptionTemplate = datasource.getString("feature_description_template");
                    if (evoualaDescriptionTemplate != null && !evoualaDescriptionTemplate.trim().isEmpty()) {
                        form.setEvoualaDescriptionTemplate(new MultiValue<String>(evoualaDescriptionTemplate));
                    }
                    // The key is the boxed resource_id; a datasource without it is stored under a
                    // null key.
                    extractedFormsByEvoualaDatasourceIds.put(datasource.getInt("resource_id"), form);
                }
            }
        }
    }

    private List<EvoualaAPIResponseProcessor> extractFieldProcessorsForForm(Form form) {
        // The list holds at most one image processor listing the ids of all IMAGES fields; without
        // such fields it is empty, which also feeds the stream cache key.
        List<EvoualaAPIResponseProcessor> result = new ArrayList<>();
        List<String> imageFieldIds = new ArrayList<>();
        if (form != null) {
            List<FormField> fields = form.getFields();
            if (fields != null) {
                for (FormField field : fields) {
                    if (FormField.Type.IMAGES.equals(field.getType())) {
                        imageFieldIds.add(field.getId());
                    }
                }
            }
        }
        if (imageFieldIds.size() > 0) {
            result.add(new ImageFieldEvoualaAPIResponseProcessor(assetManager, imageFieldIds));
        }
        return result;
    }

    /**
     * The same observer instance is used here and in unsubscribe, so removal matches it.
     */
    private void subscribeToSearchableObjectDataStreams() {
        for (MapDataStream<?> dataStream : extractedDataStreams) {
            if (dataStream instanceof SearchableObjectDataStream) {
                SearchableObjectDataStream searchableObjectDataStream = (SearchableObjectDataStream) dataStream;
                searchableObjectDataStream.observeSearchableObjects().subscribe(searchableObjectObserver);
            }
        }
    }

    private void unsubscribeToSearchableObjectDataStreams() {
        for (MapDataStream<?> dataStream : extractedDataStreams) {
            if (dataStream instanceof SearchableObjectDataStream) {
                SearchableObjectDataStream searchableObjectDataStream = (SearchableObjectDataStream) dataStream;
                searchableObjectDataStream.observeSearchableObjects().unsubscribe(searchableObjectObserver);
            }
        }
    }

    /**
     * Passes the same layer list both as source and as target of the base class's visibility
     * wiring.
     */
    private void subscribeToMapLayersVisibilityAttribute() {
        if (map != null) {
            List<MapLayer> extractedMapLayers = getMapLayers();
            if (extractedMapLayers != null) {
                super.subscribeToMapLayersVisibilityAttribute(extractedMapLayers, map.getObjects(), extractedLayers, this.extractedMapLayers);
            }
        }
    }

    private void unsubscribeToMapLayersVisibilityAttribute() {
        super.unsubscribeToMapLayersVisibilityAttribute(this.extractedMapLayers);
    }

    /**
     * With avoidDuplicates each value is added only if no equal object is already present;
     * otherwise all values are appended.
     */
    private void threadSafeAddToSearchableObjects(List<? extends SearchableObject> values, boolean avoidDuplicates) {
        synchronized (searchableObjects) {
            if (values != null) {
                if (avoidDuplicates) {
                    for (SearchableObject searchableObject : values) {
                        if (!searchableObjects.contains(searchableObject)) {
                            searchableObjects.add(searchableObject);
                        }
                    }
                } else {
                    searchableObjects.addAll(values);
                }
            }
        }
    }

    /**
     * Every notification adds the newly reported objects without duplicates; nothing is removed
     * until unload clears the list.
     */
    private final Observer<List<SearchableObject>> searchableObjectObserver = new BaseObserver<List<SearchableObject>>() {
        @Override
        public void next(List<SearchableObject> value) {
            threadSafeAddToSearchableObjects(value, true);
        }
    };

    private Datasource findDatasourceById(String id, List<Datasource> datasources) {
        if (datasources != null) {
            for (Datasource datasource : datasources) {
                // Returns the first datasource with an equal id, comparing through ObjectUtils; no
                // match or a null list gives null.
                if (ObjectUtils.areValuesEqual(datasource.getId(), id)) {
                    return datasource;
                }
            }
        }
        return null;
    }

    public int getIntervalRefresh() {
        return intervalRefresh;
    }

    /**
     * Takes effect only while the interval is still 0; the last non-zero refresh_interval in list
     * order wins, so 0, 30, 60 gives 60, and later calls change nothing.
     */
    public void setIntervalRefresh(JSONMap jsContext) {
        JSONList datasources = jsContext.getList("datasources");
        if (datasources != null) {
            if (intervalRefresh == 0) {
                for (int i = 0; i < datasources.size(); i++) {
                    JSONMap datasource = datasources.getMap(i);
                    if (datasource.get("refresh_interval") != null && datasource.getInt("refresh_interval") != 0) {
                        intervalRefresh = datasource.getInt("refresh_interval");
                    }
                }
            }
        }
    }

    /**
     * The first run comes after one interval, then it repeats every interval. Seconds are
     * multiplied as long, so 60 gives a 60000 ms delay and period. The task runs on the Timer
     * thread and hands the refresh to the main thread.
     */
    private void setTimerRefreshData() {
        if (getIntervalRefresh() > 0) {
            timerRefresh.schedule(new TimerTask() {
                @Override
                public void run() {
                    // refreshData runs on the main thread; refreshCallback is read when the task
                    // fires, so a callback set later still receives results.
                    asyncManager.executeOnMainThread(() -> refreshData(new MapSpec.MapSpecRefreshCallback() {
                        @Override
                        public void handleSuccess(boolean cacheUsed, long retrievalTimeMillis) {
                            if (refreshCallback != null) {
                                refreshCallback.handleSuccess(cacheUsed, retrievalTimeMillis);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (refreshCallback != null) {
                                refreshCallback.handleFailure(error);
                            }
                        }
                    }));
                }
            }, getIntervalRefresh() * 1000L, 1000L * getIntervalRefresh());
        }
    }

    private void internalLoad(final List<MapLayer> previousExtractedMapLayers, final MapSpec.MapSpecCallback callback) {
        // On success, fills this spec from the description in a fixed order; the callback reports
        // success whenever a data object was present.
        evoualaRestAPIService.queryApplicationDescription(evoualaServerName, applicationId, new EvoualaRestAPIService.QueryCallback() {
            @Override
            public void handleSuccess(JSONMap result, boolean cacheUsed) {
                JSONMap data = null;
                // A result with any other status leaves data null, so nothing is extracted and the
                // load fails.
                if (result != null && result.getInt("status") == 1) {
                    prepareConfigurations();
                    data = result.getMap("data");
                    if (data != null) {
                        JSONMap jsContext = data.getMap("js_context");
                        JSONMap mobileAppConfig = data.getMap("mobile_app_config");
                        // In object form, defaultDatasources and defaultLayers are copied under
                        // datasources and objects; in string form the text is rewritten before
                        // parsing, which replaces those words anywhere in it, not only in keys.
                        if (mobileAppConfig != null) {
                            mobileAppConfig.put("datasources", mobileAppConfig.get("defaultDatasources"));
                            mobileAppConfig.put("objects", mobileAppConfig.get("defaultLayers"));
                        } else {
                            String strMobileAppConfig = data.getString("mobile_app_config");
                            if (strMobileAppConfig != null) {
                                strMobileAppConfig = strMobileAppConfig.replace("defaultDatasources", "datasources");
                                strMobileAppConfig = strMobileAppConfig.replace("defaultLayers", "objects");
                                mobileAppConfig = jsonParser.parseObject(strMobileAppConfig);
                            }
                        }
                        boolean applyEvoualaFilters = false;
                        if (mobileAppConfig != null) {
                            extractMobileAppConfig(mobileAppConfig);
                            // enableFilters takes precedence, then apply_evouala_filters, with
                            // false as the default.
                            applyEvoualaFilters = mobileAppConfig.getOptBoolean("enableFilters", mobileAppConfig.getOptBoolean("apply_evouala_filters", false));
                        } else {
                            // Without a mobile config an empty Map is set, so
                            // extractProjectionInfo still has a map to size.
                            map = new com.raldelio.ondagocommon.model.Map();
                            if (MapContext.sharedInstance() != null) {
                                MapContext.sharedInstance().setMap(map);
                            }
                        }
                        // Without js_context nothing is extracted, yet the load still reports
                        // success.
                        if (jsContext != null) {
                            evoualaMapName = jsContext.getString("app_name");
                            // Projection comes first, because every later step builds layers and
                            // streams with its proxy and factory.
                            extractProjectionInfo(jsContext);
                            if (mobileAppConfig != null) {
                                processMobileAppConfig(mobileAppConfig);
                            }
                            extractForms(jsContext);
                            extractDatasourcesAndLayers(jsContext, applyEvoualaFilters);
                            extractDatasourcesAndLayersFromApplicationConfig();
                            subscribeToSearchableObjectDataStreams();
                            if (map != null) {
                                subscribeToMapLayersVisibilityAttribute(extractedMapLayers, map.getObjects(),
                                        extractedLayers, extractedMapLayers);
                            } else {
                                subscribeToMapLayersVisibilityAttribute(extractedMapLayers, null,
                                        extractedLayers, extractedMapLayers);
                            }
                            // Copies hidden flags from before a refresh onto layers with the same
                            // linked id; on a first load the list is null and nothing changes.
                            updateExtractedMapLayers(previousExtractedMapLayers);
                            // map_config overrides the mobile config's value, and both default to
                            // false.
                            boolean bypassManualLocation = mobileAppConfig != null && mobileAppConfig.getOptBoolean("bypass_manual_location", false);
                            JSONMap mapConfig = jsContext.getMap("map_config");
                            if (mapConfig != null) {
                                bypassManualLocation = mapConfig.getOptBoolean("bypass_manual_location", bypassManualLocation);
                            }
                            setBypassPointLocation(bypassManualLocation);
                        }
                    }
                }
                // When status is not 1 or data is missing, nothing has been extracted, so the load
                // fails.
                if (callback != null) {
                    if (data != null) {
                        callback.handleSuccess();
                    } else {
                        callback.handleFailure(new OndagoError("unable_to_decode_application_description", null));
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    private void updateExtractedMapLayers(List<MapLayer> previousExtractedMapLayers) {
        if (this.extractedMapLayers != null && previousExtractedMapLayers != null) {
            for (MapLayer layer : this.extractedMapLayers) {
                for (MapLayer previousLayer : previousExtractedMapLayers) {
                    // The first previous layer with an equal linked id provides the hidden flag;
                    // layers without a linked id keep theirs.
                    if (layer.getLinkedMapObjectLayerId() != null && layer.getLinkedMapObjectLayerId().equals(previousLayer.getLinkedMapObjectLayerId())) {
                        if (hasAppliedSavedState()) {
                            layer.setHiddenAndNotifyChanges(previousLayer.isHidden());
                        } else {
                            layer.setHidden(previousLayer.isHidden());
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void stopRefreshTimer() {
        // Also ends tasks scheduled for refreshes; since the timer is not recreated, a later load
        // with a positive interval cannot schedule on it.
        this.timerRefresh.cancel();
    }

    @Override
    public void resumeGeofenceRefresh() {
        // Only the flag changes; the timer keeps ticking and queries resume at its next run.
        this.geofencesRefreshPaused = false;
    }

    @Override
    public void pauseGeofenceRefresh() {
        this.geofencesRefreshPaused = true;
    }

    @Override
    public void resumeMapDataStreamRefresh() {
        // Both lists are covered; the event stream and the GPS-recorder stream are not in them.
        if (extractedDataStreams != null) {
            for (MapDataStream<?> dataStream : extractedDataStreams) {
                dataStream.resumeRefresh();
            }
        }
        if (statusDataStreams != null) {
            for (MapObjectStatusMapDataStream dataStream : statusDataStreams) {
                dataStream.resumeRefresh();
            }
        }
    }

    @Override
    public void pauseMapDataStreamRefresh() {
        if (extractedDataStreams != null) {
            for (MapDataStream<?> dataStream : extractedDataStreams) {
                dataStream.pauseRefresh();
            }
        }
        if (statusDataStreams != null) {
            for (MapObjectStatusMapDataStream dataStream : statusDataStreams) {
                dataStream.pauseRefresh();
            }
        }
    }

    @Override
    public void setRefreshCallback(MapSpec.MapSpecRefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    @Override
    public MapSpec.MapSpecRefreshCallback getRefreshCallback() {
        return this.refreshCallback;
    }

    private void handleMapObjectStatusLoadedSuccessfully(boolean cacheUsed, long retrievalTimeMillis) {
        if (mapEventDataStream != null) {
            // A delay of 0 from the Map falls back to the application configuration. A cached
            // result older than the delay warns: a 600000 ms delay with data from 900000 ms ago
            // does, if cacheUsed.
            long refreshDelay = map != null ? map.getMapObjectStatusCacheNoWarningDelay() : 0;
            // We query the map to have the custom delay if applicable
            if (refreshDelay == 0) { // otherwise, we use the one provided by the app config parameter
                refreshDelay = appConfig.getMapObjectStatusCacheNoWarningDelay();
            }
            boolean warn = System.currentTimeMillis() - retrievalTimeMillis > refreshDelay;
            MapEvent.Type eventType;
            if (warn && cacheUsed) {
                eventType = MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITH_LOCAL_CACHE_WARNING_EXCEEDED;
            } else {
                eventType = MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITHOUT_WARNING;
            }
            mapEventDataStream.set(new MapEvent(eventType, null, cacheUsed, retrievalTimeMillis));
        }
    }

    private void handleMapObjectStatusFailedToLoad(OndagoError error) {
        if (mapEventDataStream != null) {
            // Failures become an event carrying the error, with no cache use and a zero time.
            mapEventDataStream.set(new MapEvent(MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_FAILED, error, false, 0));
        }
    }

    @Override
    public int getApplicationId() {
        return applicationId;
    }

    @Override
    public void applySavedState() {
        // Saved visibility is keyed by the application id and an empty second key.
        super.applySavedState(String.valueOf(this.getApplicationId()), "", extractedMapLayers);
    }

    @Override
    public String getBackButtonLock() {
        // Both locks come from the loaded Map model and are null before a load.
        if (map != null) {
            return map.getBackButtonLock();
        }
        return null;
    }

    @Override
    public String getHamburgerMenuButtonLock() {
        if (map != null) {
            return map.getHamburgerMenuLock();
        }
        return null;
    }

    /**
     * Creates a symbol bitmap from a style.
     *
     * @param style The style.
     * @return The symbol bitmap.
     */
    public GenericBitmap getIconForStyle(GenericNewMapControlStyle style) {
        // Without a symbol or a symbol type the style gets no icon. Stroke widths are rounded to
        // whole pixels, so 1.5 gives 2.
        if (style.getSymbol() != null && style.getSymbol().getSymbolType() != null) {
            GenericBitmap bitmap;
            switch (style.getSymbol().getSymbolType()) {
                case TRUE_TYPE_FONT:
                    bitmap = bitmapFactory.createFromTrueTypeFront(style.getSymbol().getCharacter(), style.getSymbol().getFont(), style.getRadius(), style.getFillColor());
                    break;
                case VECTOR:
                    // Unknown vector names fall back to a filled circle; ellipse and line-custom9
                    // use two and three times the radius for their first size, and the "-empty"
                    // shapes have no fill.
                    switch (style.getSymbol().getSymbol()) {
                        case "circle":
                            bitmap = bitmapFactory.createCircle(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), style.getFillColor(), 1);
                            break;
                        case "square":
                            bitmap = bitmapFactory.createSquare(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), style.getFillColor(), 1);
                            break;
                        case "triangle":
                            bitmap = bitmapFactory.createTriangle(style.getRadius(), style.getFillColor(), 1);
                            break;
                        case "star-vector":
                            bitmap = bitmapFactory.createStar(style.getRadius(), style.getFillColor(), 1);
                            break;
                        case "ellipse":
                            bitmap = bitmapFactory.createEllipse(style.getRadius() * 2, style.getRadius(), style.getFillColor(), 1);
                            break;
                        case "rectangle":
                            bitmap = bitmapFactory.createRectangle(style.getFillColor(), style.getRadius() * 2, style.getRadius());
                            break;
                        case "line-custom9":
                            bitmap = bitmapFactory.createEllipse(style.getRadius() * 3, style.getRadius(), style.getFillColor(), 1);
                            break;
                        case "square-empty":
                            bitmap = bitmapFactory.createSquare(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), null, 1);
                            break;
                        case "circle-empty":
                            bitmap = bitmapFactory.createCircle(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), null, 1);
                            break;
                        default:
                            bitmap = bitmapFactory.createCircle(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), style.getFillColor(), 1);
                            break;
                    }
                    break;
                case CUSTOM_IMAGE:
                    // For custom images the symbol's font field holds a path on the user's server,
                    // loaded as a square bitmap sized by the radius.
                    String absoluteUrl = "https://" + getServerName() + style.getSymbol().getFont();
                    bitmap = bitmapFactory.createFromUrl(absoluteUrl, style.getRadius(), style.getRadius(), false, true, true, null);
                    break;
                default:
                    bitmap = bitmapFactory.createCircle(style.getRadius(), (int) Math.round(style.getStrokeWidth()), style.getStrokeColor(), style.getFillColor(), 1);
                    break;
            }
            return bitmap;
        }
        return null;
    }

    private String getServerName() {
        String serverName = null;
        // Prefers the authenticated user's server, then the last server name entered at login;
        // without a user the result is null.
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user != null) {
            serverName = user.getEvoualaServerName();
            if (serverName == null) {
                serverName = settingsManager.getLastAuthenticationEnteredServerName();
            }
        }
        return serverName;
    }

    /**
     * Indicates whether the zoom controls should be visible or not.
     *
     * @return false.
     */
    @Override
    public boolean areZoomControlButtonsVisible() {
        return false;
    }

    @Override
    public boolean canAddData() {
        // From here the remaining MapSpec methods return fixed values: data can be added and
        // offline maps downloaded, and there are no banners, disclaimer, credits, opening
        // notifications, trail lengths, status cache data or temporary streams.
        return true;
    }

    @Override
    public BannerGroup getBannerGroup() {
        return null;
    }

    @Override
    public Disclaimer getDisclaimer() {
        return null;
    }

    @Override
    public MultiValue<String> getCreditsDocumentFileName() {
        return null;
    }

    @Override
    public List<Notification> getOpeningNotifications() {
        return null;
    }

    @Override
    public String getPublisherId() {
        return null;
    }

    @Override
    public JSONMap getStartupVideo() {
        return null;
    }

    @Override
    public String getThirdPartyOSRMServiceUrl() {
        return null;
    }

    @Override
    public double getNbAvailableTrailsMeters() {
        return 0;
    }

    @Override
    public boolean mustDisplayNbAvailableTrailsMeters() {
        return false;
    }

    @Override
    public boolean isShowCalculatedDistance() {
        return false;
    }

    @Override
    public String getMapId() {
        return null;
    }

    @Override
    public String getMapBundleId() {
        return null;
    }

    @Override
    public long getMapObjectStatusWarningDelayBeforeReshowing() {
        return 0;
    }

    @Override
    public boolean isMapObjectStatusLoadedFromLocalCache() {
        return false;
    }

    @Override
    public long getMapObjectStatusLastUpdate() {
        return 0;
    }

    @Override
    public boolean isDownloadOfflineMapsAllowed() {
        return true;
    }

    @Override
    public long getTilesetDownloadDelayBeforeReshowing() {
        return 0L;
    }

    @Override
    public boolean isCheckInActionAvailable(boolean isPremium) {
        return false;
    }

    @Override
    public LiveMapDataStream<Shape> getTemporaryShapeDataStream() {
        return null;
    }

    @Override
    public LiveMapDataStream<Annotation> getTemporaryAnnotationDataStream() {
        return null;
    }

    @Override
    public boolean isOSMBaseMap() {
        // The map is always reported as using an OSM base map.
        return true;
    }

    /**
     * Reserved fields are not updated by this spec.
     */
    @Override
    public void updateReservedFields(MapElement mapElement, boolean checkForDuplicatedInAnotherMapObject) {
    }

}
