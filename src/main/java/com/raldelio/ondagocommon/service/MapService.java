/*
 * Loads and saves per-map data: map configuration, opening messages and action workflows come from
 * Firestore under publisher paths, while installed tilesets are read from and written to JSON
 * files below the tileset installation directory. Reads report through a ReadCallback and saves
 * through a WriteCallback, with converters turning JSON into model objects and back. Workflow
 * loading starts from built-in report and emergency workflows, then layers publisher-level and
 * then map-level workflows on top. For each action it keeps the candidate with the higher or equal
 * format version. The shared workflow converter carries a publisher/bundle/map context, so each
 * switch of that context happens while holding a lock on the converter itself.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.OSSystem;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapConfigConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapOpeningMessageConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapTilesetConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2WorkflowConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105NotificationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapConfig;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapOpeningMessage;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.MapWorkflowRepository;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.MapUtils;
import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.ondagocommon.workflow.WorkflowItem;
import com.raldelio.ondagocommon.workflow.action.AddMapObjectWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.HideLoadingIndicatorWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.MakePhoneCallWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShareTextMessageWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShowAlertWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShowLoadingIndicatorWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote reads go through the inherited getDocumentFromFirestore, getCollectionFromFirestore and
 * queryFirestore; this class builds the paths and queries and converts what comes back.
 */
public class MapService extends BaseOndagoAPIService {

    public static final String MAP_ACTION_ADD_MAP_OBJECT = "addMapObject";

    /**
     * These two ids are compared with each loaded workflow's mapped action id; a workflow mapped
     * to any other id is ignored when filling the repository.
     */
    public static final String MAP_ACTION_REPORT = "terrainReport";
    public static final String MAP_ACTION_EMERGENCY = "emergency";

    public static final String MAP_FEATURE_SEARCH = "mapSearch";
    public static final String MAP_FEATURE_LAYERS = "mapLayers";
    public static final String MAP_FEATURE_RECORD_MY_RIDE = "mapRecordMyRide";
    public static final String MAP_FEATURE_HAMBURGER_MENU = "mapHamburgerMenu";
    public static final String MAP_FEATURE_CENTER_ON_USER_LOCATION = "mapCenterOnUserLocation";
    public static final String MAP_FEATURE_ROUTING = "mapRouting";
    public static final String MAP_FEATURE_BACK = "mapBack";

    /**
     * Highest accepted workflow format version; a loaded workflow with version 2 or more is
     * dropped before it can replace anything in the repository.
     */
    private static final int SUPPORTED_WORKFLOW_FORMAT_VERSION = 1;

    private NavigationManager navigationManager;
    private InterAppManager interAppManager;
    private ShareInformationManager shareInformationManager;
    private AlertManager alertManager;
    private ResourceManager resourceManager;
    private MapObjectService mapObjectService;
    private AuthenticationManager authenticationManager;
    private GPSManager gpsManager;
    private ApplicationConfiguration appConfig;
    private FileLocator fileLocator;
    private FileManager fileManager;
    private DateFormatter dateFormatter;

    private V2MapOpeningMessageConverter mapOpeningMessageConverter;
    private V2WorkflowConverter workflowConverter;
    /**
     * Publisher, bundle and map ids of the most recent loadWorkflows call, written and read only
     * under the workflowConverter lock; null until loadWorkflows first runs, which is always
     * before loadWorkflowsForPath can read it.
     */
    private String[] workflowContext;
    private V2MapTilesetConverter tilesetConverter;
    private V105NotificationConverter notificationConverter;
    private V2MapConfigConverter mapConfigurationConverter;

    public MapService(NetworkManager networkManager, Environment env, FirebaseManager firebaseManager, AsyncManager asyncManager,
                      NavigationManager navigationManager, InterAppManager interAppManager, AccessCodeManager accessCodeManager,
                      ShareInformationManager shareInformationManager, AlertManager alertManager, ResourceManager resourceManager,
                      MapObjectService mapObjectService, AuthenticationManager authenticationManager,
                      GPSManager gpsManager, ApplicationConfiguration appConfig, FileLocator fileLocator, FileManager fileManager,
                      DateFormatter dateFormatter, GPSTracker gpsTracker, GenericBitmapFactory bitmapFactory,
                      EvoualaRestAPIService evoualaRestAPIService, TokenResolver tokenResolver,
                      LocalGPSTracker localGPSTracker, OSSystem osSystem, EventBus eventBus) {
        super(networkManager, env, firebaseManager, asyncManager, appConfig);
        this.navigationManager = navigationManager;
        this.interAppManager = interAppManager;
        this.shareInformationManager = shareInformationManager;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.fileLocator = fileLocator;
        this.fileManager = fileManager;
        this.authenticationManager = authenticationManager;
        this.appConfig = appConfig;
        this.gpsManager = gpsManager;
        this.mapObjectService = mapObjectService;
        this.dateFormatter = dateFormatter;

        mapOpeningMessageConverter = new V2MapOpeningMessageConverter();

        // Built once and shared by every workflow load, which is why its context is switched under
        // its own lock in loadWorkflows and loadWorkflowsForPath.
        workflowConverter = new V2WorkflowConverter(navigationManager, interAppManager, accessCodeManager, shareInformationManager, resourceManager,
                alertManager, mapObjectService, authenticationManager, gpsManager, networkManager, env, appConfig, dateFormatter, gpsTracker, bitmapFactory, evoualaRestAPIService, tokenResolver, localGPSTracker, osSystem, eventBus, asyncManager);

        tilesetConverter = new V2MapTilesetConverter();
        notificationConverter = new V105NotificationConverter(appConfig);
        mapConfigurationConverter = new V2MapConfigConverter();
    }

    /**
     * Reads the single document at /publishers/{publisherId}/maps/{mapId}, e.g. publisher p1 and
     * map m1 give /publishers/p1/maps/m1, and passes the converted MapConfig on; failures reach
     * the callback unchanged.
     */
    public void loadMapConfiguration(String publisherId, String mapId, final BaseOndagoAPIService.ReadCallback<MapConfig> callback) {
        String mapConfigPath = "/publishers/" + publisherId + "/maps/" + mapId;
        getDocumentFromFirestore(mapConfigPath, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap json) {
                MapConfig config = mapConfigurationConverter.convert(json);
                callback.handleSuccess(config);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Deprecated
    public void loadOpeningMessages(String bundleId, String mapId, final BaseOndagoAPIService.ReadCallback<List<MapOpeningMessage>> callback) {
        // Reads from the /mapBundles/{bundleId}/maps/{mapId}/openingMessages collection, keyed by
        // bundle rather than publisher; a null collection result becomes an empty list instead of
        // null.
        String openingMessagesPath = "/mapBundles/" + bundleId + "/maps/" + mapId + "/openingMessages";
        getCollectionFromFirestore(openingMessagesPath, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList jsonList) {
                List<MapOpeningMessage> messageList = null;
                if (jsonList != null) {
                    messageList = mapOpeningMessageConverter.convert(jsonList);
                    callback.handleSuccess(messageList);
                } else {
                    callback.handleSuccess(new ArrayList<MapOpeningMessage>());
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    public void loadOpeningMessagesForMap(String publisherId, String mapId,
                                          final BaseOndagoAPIService.ReadCallback<List<Notification>> callback) {

        String openingMessagesPath = "/publishers/" + publisherId + "/openingMessages";

        // Selects only active messages flagged for this map; with mapId m1 the first filter tests
        // the field path mapIds.m1 for true, so each message lists its maps as keys of a mapIds
        // object.
        FirestoreQuery query = FirestoreQuery.create(openingMessagesPath)
                .where("mapIds." + mapId, FirestoreQuery.Operator.EQUALS, true)
                .where("active", FirestoreQuery.Operator.EQUALS, true);

        queryFirestore(query, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList json) {
                // Unlike loadOpeningMessages, a null conversion result is handed to the callback
                // as null rather than as an empty list.
                List<Notification> messageList = notificationConverter.convert(json);

                // Force type popup on load time
                if (messageList != null) {
                    for (Notification notification : messageList) {
                        // Overwrites whatever type and trigger the stored message had, so every
                        // message from this query is shown as a popup when the map opens.
                        notification.setType("popup");
                        notification.setWhen("mapOpened");
                    }
                }
                callback.handleSuccess(messageList);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Builds the repository in stages: defaults, then publisher workflows, then bundle/map
     * workflows, each stage able to replace the report or emergency workflow. Without a publisher
     * only defaults come back; without a bundle or map the publisher stage is the last. A null
     * callback drops the result; a failure at any stage ends the chain with that error and the
     * partly filled repository is not delivered.
     */
    public void loadWorkflows(final String publisherId, final String bundleId, final String mapId, final BaseOndagoAPIService.ReadCallback<MapWorkflowRepository> callback) {

        final MapWorkflowRepository repository = new MapWorkflowRepository();
        // Defaults go in before any read so the repository has a report and an emergency workflow
        // even when no stored workflow matches.
        repository.setReportWorkflow(defaultReportWorkflow(publisherId, bundleId, mapId));
        repository.setEmergencyWorkflow(defaultEmergencyWorkflow());

        // The converter keeps the context of the most recent call for getWorkflowConverter. The
        // reads below convert with this call's own context.
        synchronized (workflowConverter) {
            // Saved so loadWorkflowsForPath can put this context back after converting with the
            // ids of an older load that is still running.
            workflowContext = new String[] { publisherId, bundleId, mapId };
            workflowConverter.setupContext(publisherId, bundleId, mapId);
        }

        // No publisher, only default workflows
        if (publisherId == null) {
            if (callback != null) {
                callback.handleSuccess(repository);
            }
        } else {
            // The map stage starts only after the publisher stage succeeds, so map-level workflows
            // are weighed against publisher-level ones and win on an equal format version.
            loadWorkflowsForPublisher(publisherId, bundleId, mapId, repository, new ReadCallback<MapWorkflowRepository>() {
                @Override
                public void handleSuccess(MapWorkflowRepository repository) {
                    // No bundle or map, keep publisher workflows
                    if (bundleId == null || mapId == null) {
                        // Repository is already set
                        if (callback != null) {
                            callback.handleSuccess(repository);
                        }
                    } else {
                        // Load bundle/map workflows
                        loadWorkflowsForMap(publisherId, bundleId, mapId, repository, callback);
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

    }

    private void loadWorkflowsForPublisher(String publisherId, String bundleId, String mapId, final MapWorkflowRepository repository, final BaseOndagoAPIService.ReadCallback<MapWorkflowRepository> callback) {
        // Load publisher workflows
        String publisherWorkflowsPath = "/publishers/" + publisherId + "/workflows";
        loadWorkflowsForPath(publisherWorkflowsPath, publisherId, bundleId, mapId, repository, callback);
    }

    /**
     * For publisher p1, bundle b1 and map m1 this reads
     * /publishers/p1/bundles/b1/maps/m1/workflows, after the publisher stage read
     * /publishers/p1/workflows.
     */
    private void loadWorkflowsForMap(String publisherId, String bundleId, String mapId, final MapWorkflowRepository repository, final BaseOndagoAPIService.ReadCallback<MapWorkflowRepository> callback) {
        // Load bundle/map workflows
        String mapWorkflowsPath = "/publishers/" + publisherId + "/bundles/" + bundleId + "/maps/" + mapId + "/workflows";
        loadWorkflowsForPath(mapWorkflowsPath, publisherId, bundleId, mapId, repository, callback);
    }

    /**
     * Fetches one workflow collection, converts it with this load's ids and merges the result into
     * the repository passed along the chain; a null collection leaves the repository as it was but
     * still reports success.
     */
    private void loadWorkflowsForPath(String path, final String publisherId, final String bundleId, final String mapId, final MapWorkflowRepository repository, final BaseOndagoAPIService.ReadCallback<MapWorkflowRepository> callback) {
        getCollectionFromFirestore(path, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList jsonList) {
                if (jsonList != null) {
                    List<Workflow> workflowList;
                    // Converted with this load's context, then the most recent call's context is
                    // put back for getWorkflowConverter.
                    synchronized (workflowConverter) {
                        workflowConverter.setupContext(publisherId, bundleId, mapId);
                        workflowList = workflowConverter.convert(jsonList);
                        workflowConverter.setupContext(workflowContext[0], workflowContext[1], workflowContext[2]);
                    }

                    // Merging happens outside the lock because the repository is created by and
                    // belongs to one loadWorkflows call.
                    setWorkflowsIntoRepository(repository, workflowList);
                }

                if (callback != null) {
                    callback.handleSuccess(repository);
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

    /**
     * Each workflow with a supported version is run through keepMostRelevantWorkflow against the
     * current holder of its action; later list entries are compared with earlier winners, so of
     * two report workflows with equal version the later one in the list ends up kept.
     */
    private void setWorkflowsIntoRepository(MapWorkflowRepository repository, List<Workflow> workflowList) {
        for (Workflow workflow : workflowList) {
            if (workflow.getFormatVersion() <= SUPPORTED_WORKFLOW_FORMAT_VERSION) {
                if (MAP_ACTION_REPORT.equals(workflow.getMappedToActionId())) {
                    repository.setReportWorkflow(keepMostRelevantWorkflow(repository.getReportWorkflow(), workflow));
                } else if (MAP_ACTION_EMERGENCY.equals(workflow.getMappedToActionId())) {
                    repository.setEmergencyWorkflow(keepMostRelevantWorkflow(repository.getEmergencyWorkflow(), workflow));
                }
            }
        }
    }

    /**
     * Returns whichever argument is non-null, null when both are null, and otherwise the higher
     * format version with ties going to workflow2. Example: the emergency default has version 0; a
     * loaded emergency workflow with version 1 is kept, and one with version 0 also replaces it
     * through the tie rule.
     */
    private Workflow keepMostRelevantWorkflow(Workflow workflow1, Workflow workflow2) {
        Workflow workflowToKeep = null;
        if (workflow1 != null && workflow2 == null) {
            workflowToKeep = workflow1;
        } else if (workflow1 == null && workflow2 != null) {
            workflowToKeep = workflow2;
        } else if (workflow1 != null && workflow2 != null) {
            // Keep workflow2 if version >= workflow1 version, otherwise Keep workflow1
            workflowToKeep = workflow2.getFormatVersion() >= workflow1.getFormatVersion() ? workflow2 : workflow1;
        }

        return workflowToKeep;
    }

    /**
     * Built-in report workflow: a yes/no confirmation whose yes branch shows a loading indicator,
     * adds a terrain report POI for the given publisher, bundle and map, then hides the indicator.
     * Only the yes answer is mapped to further steps.
     */
    public Workflow defaultReportWorkflow(String publisherId, String bundleId, String mapId) {
        ShowAlertWorkflowAction confirmAction
                = new ShowAlertWorkflowAction("confirm_add_terrain_report",
                alertManager,
                resourceManager,
                new MultiValue<>(MapServiceResources.TRAIL_REPORT_CONFIRM_TITLE),
                new MultiValue<>(MapServiceResources.TRAIL_REPORT_CONFIRM_MESSAGE),
                ShowAlertWorkflowAction.Type.YES_NO_BUTTONS
        );

        AddMapObjectWorkflowAction addPOIAction
                = new AddMapObjectWorkflowAction("add_terrain_report_poi",
                mapObjectService,
                authenticationManager,
                gpsManager,
                navigationManager,
                appConfig,
                publisherId,
                bundleId,
                mapId,
                MapObject.POIType.TERRAIN_REPORT, true, null, false, true, alertManager, resourceManager, dateFormatter);

        ShowLoadingIndicatorWorkflowAction showLoadingIndicatorWorkflowAction
                = new ShowLoadingIndicatorWorkflowAction("show_loading_indicator", alertManager);

        HideLoadingIndicatorWorkflowAction hideLoadingIndicatorWorkflowAction
                = new HideLoadingIndicatorWorkflowAction("hide_loading_indicator", alertManager);

        // Steps refer to actions by id, so each WorkflowItem id has to equal the id of one action
        // in the first list; renaming only one side breaks the link.
        return new Workflow(ArrayUtils.newList(
                confirmAction,
                addPOIAction,
                showLoadingIndicatorWorkflowAction,
                hideLoadingIndicatorWorkflowAction),
                null,
                ArrayUtils.newList(
                        new WorkflowItem("confirm_add_terrain_report", MapUtils.newMap("yes", ArrayUtils.newList(
                                new WorkflowItem("show_loading_indicator"),
                                new WorkflowItem("add_terrain_report_poi"),
                                new WorkflowItem("hide_loading_indicator")
                        )))),
                false);
    }

    /**
     * Built-in emergency workflow: a single-choice prompt whose option values call911 and
     * textLocation select the branch, and each branch runs the action carrying that same id.
     */
    public Workflow defaultEmergencyWorkflow() {
        SingleChoiceAction emergencyOptionsAction = new SingleChoiceAction("emergencyOptionsAction",
                navigationManager,
                MapServiceResources.EMERGENCY_ACTION_DEFAULT_TITLE.toMultiValue(),
                MapServiceResources.EMERGENCY_ACTION_DEFAULT_MESSAGE.toMultiValue(),
                ArrayUtils.newList(
                        new SingleChoiceAction.Option(MapServiceResources.EMERGENCY_ACTION_CALL_911.toMultiValue(), "call911"),
                        new SingleChoiceAction.Option(MapServiceResources.EMERGENCY_ACTION_TEXT_YOUR_LOCATION.toMultiValue(), "textLocation")
                )
        );

        MakePhoneCallWorkflowAction makePhoneCallWorkflowAction
                = new MakePhoneCallWorkflowAction("call911", interAppManager, "911");

        ShareTextMessageWorkflowAction shareTextMessageWorkflowAction
                = new ShareTextMessageWorkflowAction("textLocation",
                shareInformationManager,
                resourceManager,
                MapServiceResources.SEND_LOCATION_DEFAULT_MESSAGE.toMultiValue());

        Workflow workflow = new Workflow(ArrayUtils.newList(
                emergencyOptionsAction,
                makePhoneCallWorkflowAction,
                shareTextMessageWorkflowAction),
                null,
                ArrayUtils.newList(
                        new WorkflowItem("emergencyOptionsAction", MapUtils.newMap(
                                "call911", ArrayUtils.newList(new WorkflowItem("call911")),
                                "textLocation", ArrayUtils.newList(new WorkflowItem("textLocation"))))
                ), false);

        // Version 0 lets any stored emergency workflow with version 0 or 1 replace this default,
        // since ties go to the newcomer.
        workflow.setFormatVersion(0);
        workflow.setMappedToActionId(MAP_ACTION_EMERGENCY);

        return workflow;
    }

    /**
     * Gathers installed tilesets from up to two JSON files, the map-specific one when both
     * bundleId and mapId are given and the generic one when requested, each read wrapped in a
     * Promise and joined with Promise.all. A missing file adds an empty list rather than failing;
     * a rejection goes to handleFailure.
     */
    public void loadInstalledTilesets(final String bundleId, final String mapId,
                                      final boolean includeGenericTilesets,
                                      final BaseOndagoAPIService.ReadCallback<List<MapTileset>> callback) {
        List<Promise<List<MapTileset>>> promises = new ArrayList<>();

        if (bundleId != null && mapId != null) {
            promises.add(new Promise<>(new Promise.PromiseRunnable<List<MapTileset>>() {
                @Override
                public void run(Promise.PromiseCallback<List<MapTileset>> promiseCallback) {
                    // Same file that saveInstalledTilesets writes: installation path, then
                    // bundleId/mapId/tilesets.json, e.g. b1/m1/tilesets.json below that directory.
                    JSONList json = fileManager.loadJSONListFile(fileLocator.tilesetsInstallationPath() + bundleId + "/" + mapId + "/tilesets.json");
                    if (json != null) {
                        promiseCallback.resolve(tilesetConverter.convert(json));
                    } else {
                        promiseCallback.resolve(new ArrayList<MapTileset>());
                    }
                }
            }));
        }

        // Generic tilesets
        if (includeGenericTilesets) {
            promises.add(new Promise<>(new Promise.PromiseRunnable<List<MapTileset>>() {
                @Override
                public void run(final Promise.PromiseCallback<List<MapTileset>> promiseCallback) {
                    loadInstalledGenericTilesets(new ReadCallback<List<MapTileset>>() {
                        @Override
                        public void handleSuccess(List<MapTileset> data) {
                            promiseCallback.resolve(data);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                }
            }));
        }

        Promise.all(promises).then(new Promise.PromiseThenBlock<List<List<MapTileset>>>() {
            @Override
            public void run(List<List<MapTileset>> result) {
                // Flattens the per-file lists into one list; a null result gives an empty list
                // rather than a failure.
                List<MapTileset> mergedList = new ArrayList<>();
                if (result != null) {
                    for (List<MapTileset> list : result) {
                        mergedList.addAll(list);
                    }
                }

                callback.handleSuccess(mergedList);
            }
        }).error(new Promise.PromiseErrorBlock() {
            @Override
            public void run(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Replaces the map's tilesets.json with the converted list; a null list writes nothing and
     * still reports success, so an earlier file stays in place.
     */
    public void saveInstalledTilesets(String bundleId, String mapId, List<MapTileset> tilesets,
                                      BaseOndagoAPIService.WriteCallback callback) {
        if (tilesets != null) {
            JSONList json = tilesetConverter.convert(tilesets);
            boolean fileSaved = fileManager.saveJSONFile(fileLocator.tilesetsInstallationPath() + bundleId + "/" + mapId + "/tilesets.json", json);
            if (fileSaved) {
                callback.handleSuccess();
            } else {
                callback.handleFailure(OndagoErrors.savingInstalledTilesetFailed());
            }
        } else {
            callback.handleSuccess();
        }
    }

    /**
     * Reads generic/tilesets.json below the installation path and calls the callback before
     * returning; when the loader returns null the callback gets an empty list, and this method
     * never calls handleFailure.
     */
    public void loadInstalledGenericTilesets(BaseOndagoAPIService.ReadCallback<List<MapTileset>> callback) {
        JSONList json = fileManager.loadJSONListFile(fileLocator.tilesetsInstallationPath() + "generic/tilesets.json");
        if (json != null) {
            callback.handleSuccess(tilesetConverter.convert(json));
        } else {
            callback.handleSuccess(new ArrayList<MapTileset>());
        }
    }

    public void saveInstalledGenericTilesets(List<MapTileset> tilesets,
                                             BaseOndagoAPIService.WriteCallback callback) {
        if (tilesets != null) {
            // Make sure all are generic before saving
            for (MapTileset tileset : tilesets) {
                // Changes the caller's own tileset objects, so they stay marked generic after the
                // save whether or not writing the file succeeds.
                tileset.setGeneric(true);
            }

            JSONList json = tilesetConverter.convert(tilesets);
            boolean fileSaved = fileManager.saveJSONFile(fileLocator.tilesetsInstallationPath() + "generic/tilesets.json", json);
            if (fileSaved) {
                callback.handleSuccess();
            } else {
                callback.handleFailure(OndagoErrors.savingInstalledTilesetFailed());
            }
        } else {
            callback.handleSuccess();
        }
    }

    /**
     * Returns the shared converter, whose context between loads is the one set by the most recent
     * loadWorkflows call.
     */
    public V2WorkflowConverter getWorkflowConverter() {
        return workflowConverter;
    }
}
