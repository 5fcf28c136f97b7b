/*
 * Drives the map's action buttons for terrain report, emergency, adding a map object and offline
 * maps. setup stores the per-map flags and the listener, loads the publisher and then the workflow
 * repository, and when loading finishes it pushes each action's visibility and enabled state to
 * the listener. The report and emergency actions do nothing until a repository has been stored.
 * Once it has, they check GPS and whether the user is inside the map bounds, asking for permission
 * and fetching a location when needed. They then run the matching workflow and report completion
 * or failure to the listener. State set in setup and in the asynchronous callbacks is shared
 * through the mutable fields.
 */
package com.raldelio.ondagocommon.application.map.action;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.NewMapController;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapWorkflowRepository;
import com.raldelio.ondagocommon.model.Publisher;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.PublisherService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.workflow.Workflow;

import java.util.Map;

public class MapActionController {

    private final MapActionView view;
    private final MapService mapService;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final PublisherService publisherService;
    private final com.raldelio.ondagocommon.security.SecurityManager securityManager;
    private AlertManager alertManager;
    private NewMapController newMapController;
    private AnalyticsManager analyticsManager;
    private GPSManager gpsManager;

    private MapActionControllerListener listener;

    /**
     * Per-map defaults given to setup; a publisher FlagState can override them through
     * isActionAvailable.
     */
    private boolean emergencyActionAvailable;
    private boolean terrainReportActionAvailable;
    /**
     * Both ids are passed with every analytics button event.
     */
    private String mapBundleId;
    private String mapId;
    /**
     * Set from the publisher load result, so it may be null; if the load fails, it keeps its
     * previous value.
     */
    private Publisher publisher;
    /**
     * Null until loadWorkflows calls back. After that it is never null, because a null result and
     * a failure both store an empty repository. Both execute methods return without doing anything
     * while it is null.
     */
    private MapWorkflowRepository workflowRepository;

    /**
     * Receives action ids as plain strings: "terrainReport", "emergency" and "addMapObject".
     * visible and visibleOnMap are reported separately, and visibleOnMap comes from the publisher
     * or the app config.
     */
    public interface MapActionControllerListener {
        void handleMapActionCompleted(String mapActionId);

        void handleMapActionFailed(String mapActionId, OndagoError error);

        void handleMapActionVisibilityChanged(String mapActionId, boolean visible, boolean visibleOnMap);

        void handleMapActionEnabledChanged(String mapActionId, boolean enabled);
    }

    public interface MapActionView {
        AlertWithOkButtonControl errorAlert();

        void showMapTilesetListPanel();
    }

    public MapActionController(MapActionView view, MapService mapService, ResourceManager resourceManager,
                               ApplicationConfiguration appConfig, PublisherService publisherService,
                               com.raldelio.ondagocommon.security.SecurityManager securityManager, AlertManager alertManager, NewMapController newMapController,
                               AnalyticsManager analyticsManager, GPSManager gpsManager) {
        this.view = view;
        this.mapService = mapService;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.publisherService = publisherService;
        this.securityManager = securityManager;
        this.alertManager = alertManager;
        this.newMapController = newMapController;
        this.analyticsManager = analyticsManager;
        this.gpsManager = gpsManager;
    }

    /**
     * The publisher and workflows are loaded only when publisherId is non-null. Otherwise
     * workflowRepository stays unset, no visibility update is sent and the report and emergency
     * actions stay inert.
     */
    public void setup(boolean emergencyActionAvailable, boolean terrainReportActionAvailable, Integer mapVersion, String publisherId, final String mapBundleId, final String mapId, MapActionControllerListener listener) {
        this.emergencyActionAvailable = emergencyActionAvailable;
        this.terrainReportActionAvailable = terrainReportActionAvailable;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.listener = listener;

        if (publisherId != null) {
            loadPublisherIfAvailable(publisherId, new BaseOndagoAPIService.ReadCallback<Publisher>() {
                @Override
                public void handleSuccess(Publisher publisher) {
                    // The publisher's own id is preferred for the workflow lookup; a null
                    // publisher falls back to the id that was passed in.
                    MapActionController.this.publisher = publisher;
                    if (MapActionController.this.publisher != null) {
                        loadWorkflows(MapActionController.this.publisher.getId(), mapBundleId, mapId);
                    } else {
                        loadWorkflows(publisherId, mapBundleId, mapId);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // A failed publisher load still loads the workflows, so the buttons are
                    // resolved without publisher overrides.
                    loadWorkflows(publisherId, mapBundleId, mapId);
                }
            });

            // This runs right after the publisher load starts and does not wait for its result. It
            // is therefore only sent when publisherId is non-null.
            updateListenerAboutAppConfig();
        }
    }

    private void loadWorkflows(String publisherId, String mapBundleId, String mapId) {
        this.mapService.loadWorkflows(publisherId, mapBundleId, mapId, new BaseOndagoAPIService.ReadCallback<MapWorkflowRepository>() {

            @Override
            public void handleSuccess(MapWorkflowRepository mapWorkflowRepository) {
                MapActionController.this.workflowRepository = mapWorkflowRepository;
                // A null result is replaced by an empty repository so that the listener update
                // below passes its null guard and the execute methods become active.
                if (MapActionController.this.workflowRepository == null) {
                    MapActionController.this.workflowRepository = new MapWorkflowRepository();
                }
                updateListenerAboutLoadedWorkflowRepository();
            }

            @Override
            public void handleFailure(OndagoError error) {
                MapActionController.this.workflowRepository = new MapWorkflowRepository();
                updateListenerAboutLoadedWorkflowRepository();
            }
        });
    }

    /**
     * With a null id, the callback gets handleSuccess(null) immediately instead of making a
     * service call.
     */
    private void loadPublisherIfAvailable(String publisherId, BaseOndagoAPIService.ReadCallback<Publisher> callback) {
        if (publisherId != null) {
            this.publisherService.loadPublisher(publisherId, callback);
        } else {
            callback.handleSuccess(null);
        }
    }

    /**
     * Sends nothing until a repository and a listener both exist. For each action, if the app
     * config disables it, visible and visibleOnMap are both false and no enabled update is sent.
     * Otherwise visible requires both bundle availability and a workflow, visibleOnMap follows
     * only the publisher flag, and enabled follows only the workflow. Example: app config allows
     * the report, the publisher sets FORCE_FALSE and a report workflow exists; this gives visible
     * false and enabled true.
     */
    private void updateListenerAboutLoadedWorkflowRepository() {
        if (this.workflowRepository != null) {
            if (this.listener != null) {
                if (this.appConfig.isTerrainReportActionAvailable()) {
                    if (isTerrainReportActionAvailableForBundle()) {
                        this.listener.handleMapActionVisibilityChanged("terrainReport", this.workflowRepository.getReportWorkflow() != null, this.publisher != null && this.publisher.isTerrainReportActionVisibleOnMap());
                    } else {
                        this.listener.handleMapActionVisibilityChanged("terrainReport", false, this.publisher != null && this.publisher.isTerrainReportActionVisibleOnMap());
                    }
                    this.listener.handleMapActionEnabledChanged("terrainReport", this.workflowRepository.getReportWorkflow() != null);
                } else {
                    this.listener.handleMapActionVisibilityChanged("terrainReport", false, false);
                }
                if (this.appConfig.isEmergencyActionAvailable()) {
                    if (isEmergencyActionAvailableForBundle()) {
                        this.listener.handleMapActionVisibilityChanged("emergency", this.workflowRepository.getEmergencyWorkflow() != null, this.publisher != null && this.publisher.isEmergencyActionVisibleOnMap());
                    } else {
                        this.listener.handleMapActionVisibilityChanged("emergency", false, this.publisher != null && this.publisher.isEmergencyActionVisibleOnMap());
                    }
                    this.listener.handleMapActionEnabledChanged("emergency", this.workflowRepository.getEmergencyWorkflow() != null);
                } else {
                    this.listener.handleMapActionVisibilityChanged("emergency", false, false);
                }
            }
        }
    }

    /**
     * addMapObject is always reported as not visible. Its visibleOnMap and enabled values both
     * come from the app's add-POI flag.
     */
    public void updateListenerAboutAppConfig() {
        if (this.listener != null) {
            this.listener.handleMapActionVisibilityChanged("addMapObject", false, appConfig.isAddPOIActionAvailable());
            this.listener.handleMapActionEnabledChanged("addMapObject", appConfig.isAddPOIActionAvailable());
        }
    }

    private boolean isEmergencyActionAvailableForBundle() {
        return isActionAvailable(this.publisher != null ? this.publisher.getEmergencyActionAvailable() : null, this.emergencyActionAvailable);
    }

    private boolean isTerrainReportActionAvailableForBundle() {
        return isActionAvailable(this.publisher != null ? this.publisher.getTerrainReportActionAvailable() : null, this.terrainReportActionAvailable);
    }

    /**
     * A null state, or any state other than the two FORCE values, defers to the map flag. Example:
     * FORCE_TRUE with a map flag of false yields true, and FORCE_FALSE with true yields false.
     */
    private boolean isActionAvailable(Publisher.FlagState actionState, boolean mapActionAvailable) {
        if (actionState == null) {
            return mapActionAvailable;
        } else if (Publisher.FlagState.FORCE_TRUE.equals(actionState)) {
            return true;
        } else if (Publisher.FlagState.FORCE_FALSE.equals(actionState)) {
            return false;
        } else {
            return mapActionAvailable;
        }
    }

    /**
     * Logs the touch and then takes one of three paths. If GPS is usable, the user's current
     * location is checked against the map bounds. If a GPS manager exists but GPS is not usable,
     * permission is requested and a fresh location is checked. With no GPS manager, only the
     * analytics event happens.
     */
    public void executeReportAction() {
        if (workflowRepository != null) {
            analyticsManager.logButtonTouched(mapBundleId, mapId, null, null, "reportActionButtonTouched");
            if (gpsManager != null && gpsManager.isGPSAvailable() && gpsManager.isGPSUsageAllowed()) {
                // With no map controller, the bounds check is skipped and the workflow runs
                // directly.
                if (newMapController != null && !newMapController.isLocationWithinMapBounds(newMapController.mapControl().getUserCurrentLocation())) {
                    // The out-of-territory message is shared by the report and emergency actions.
                    // The close handler does nothing, so the action simply ends.
                    alertManager.showAlertWithOKButton(null, MapActionResources.PLEASE_REPORT_EMERGENCY_CALL_ARE_RESERVED_MESSAGE, new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            //NOP
                        }
                    });
                } else {
                    // No workflow variables are passed. A missing report workflow is still
                    // reported as completed, as handled in executeWorkflow.
                    executeWorkflow("terrainReport", workflowRepository.getReportWorkflow(), null, MapActionResources.UNABLE_TO_COMPLETE_REPORT);
                }
            } else if (gpsManager != null) {
                gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                    @Override
                    public void handleDone(boolean isGPSAccessAllowed, GPSManager.GPSAccessPermission gpsAccessPermissionSelected) {
                        // Only an allowed result with one of the three listed permissions
                        // continues. A denial or any other permission ends the action silently.
                        if (isGPSAccessAllowed && gpsAccessPermissionSelected != null && (GPSManager.GPSAccessPermission.ALWAYS.equals(gpsAccessPermissionSelected) ||
                                GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(gpsAccessPermissionSelected) ||
                                GPSManager.GPSAccessPermission.ONCE.equals(gpsAccessPermissionSelected))) {
                            // The bounds check waits for the location callback, because the user's
                            // location may not be known yet right after permission is granted.
                            gpsManager.updateLastKnownLocation(new GPSManager.GPSManagerLocationListener() {
                                @Override
                                public void handleNewLocationReceived(Location location, double accuracyInMeters, double speedInMs, boolean significativelyChanged) {
                                    // A null location is treated the same as one outside the map.
                                    // A missing map controller accepts any non-null location.
                                    if (location != null && (newMapController == null || newMapController.isLocationWithinMapBounds(location))) {
                                        executeWorkflow("terrainReport", workflowRepository.getReportWorkflow(), null, MapActionResources.UNABLE_TO_COMPLETE_REPORT);
                                    } else {
                                        // This path uses the view's error alert with the
                                        // location-not-on-map texts, not the alert manager message
                                        // used in the GPS-ready branch.
                                        view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                                    }
                                }

                                @Override
                                public void handleGPSAvailability(boolean isGPSAvailable) {
                                    //NOP
                                }
                            });
                        }
                    }

                    @Override
                    public void handleNavigateToAppSettings() {
                        //NOP
                    }
                });
            }
        }
    }

    /**
     * Same flow as executeReportAction. Only the analytics event name, the "emergency" action id,
     * the emergency workflow and the failure message differ.
     */
    public void executeEmergencyAction() {
        if (workflowRepository != null) {
            analyticsManager.logButtonTouched(mapBundleId, mapId, null, null, "emergencyActionButtonTouched");
            if (gpsManager != null && gpsManager.isGPSAvailable() && gpsManager.isGPSUsageAllowed()) {
                if (newMapController != null && !newMapController.isLocationWithinMapBounds(newMapController.mapControl().getUserCurrentLocation())) {
                    alertManager.showAlertWithOKButton(null, MapActionResources.PLEASE_REPORT_EMERGENCY_CALL_ARE_RESERVED_MESSAGE, new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            //NOP
                        }
                    });
                } else {
                    executeWorkflow("emergency", workflowRepository.getEmergencyWorkflow(), null, MapActionResources.UNABLE_TO_START_EMERGENCY);
                }
            } else if (gpsManager != null) {
                gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                    @Override
                    public void handleDone(boolean isGPSAccessAllowed, GPSManager.GPSAccessPermission gpsAccessPermissionSelected) {
                        if (isGPSAccessAllowed && gpsAccessPermissionSelected != null && (GPSManager.GPSAccessPermission.ALWAYS.equals(gpsAccessPermissionSelected) ||
                                GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(gpsAccessPermissionSelected) ||
                                GPSManager.GPSAccessPermission.ONCE.equals(gpsAccessPermissionSelected))) {
                            gpsManager.updateLastKnownLocation(new GPSManager.GPSManagerLocationListener() {
                                @Override
                                public void handleNewLocationReceived(Location location, double accuracyInMeters, double speedInMs, boolean significativelyChanged) {
                                    if (location != null && (newMapController == null || newMapController.isLocationWithinMapBounds(location))) {
                                        // The workflow is read from the repository when the
                                        // location arrives, not when the button was touched.
                                        executeWorkflow("emergency", workflowRepository.getEmergencyWorkflow(), null, MapActionResources.UNABLE_TO_START_EMERGENCY);
                                    } else {
                                        view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                                    }
                                }

                                @Override
                                public void handleGPSAvailability(boolean isGPSAvailable) {
                                    //NOP
                                }
                            });
                        }
                    }

                    @Override
                    public void handleNavigateToAppSettings() {
                        //NOP
                    }
                });
            }
        }
    }

    /**
     * Unlike the other actions, this does not require the workflow repository or GPS.
     */
    public void executeOfflineMapsAction() {
        this.view.showMapTilesetListPanel();
    }

    /**
     * A null workflow counts as immediate completion. On failure, the error alert is shown before
     * the listener is told, using a generic title and the action's own message.
     */
    private void executeWorkflow(final String mapActionId, final Workflow workflow, Map<String, Object> variables, final TextResource failureMessage) {
        if (workflow != null) {
            workflow.execute(variables, new Workflow.WorkflowCallback() {
                @Override
                public void handleCompleted() {
                    if (MapActionController.this.listener != null) {
                        MapActionController.this.listener.handleMapActionCompleted(mapActionId);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // failureMessage is resolved to text through the resource manager only when a
                    // failure actually occurs.
                    MapActionController.this.view.errorAlert().show(MapActionController.this.resourceManager.getString(MapActionResources.ERROR_HAS_OCCURRED), MapActionController.this.resourceManager.getString(failureMessage));
                    if (MapActionController.this.listener != null) {
                        MapActionController.this.listener.handleMapActionFailed(mapActionId, error);
                    }
                }
            });
        } else {
            // No alert is shown here, so a missing workflow looks like a success to the listener.
            if (this.listener != null) {
                this.listener.handleMapActionCompleted(mapActionId);
            }
        }
    }
}
