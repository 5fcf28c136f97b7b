/*
 * Creates a point map object at the device's last GPS fix or at a configured location. It sets the
 * object's type, name, creator and a dated English and French summary. The object is then either
 * stored temporarily on the device with the editor opened at once, or saved through the map object
 * service with the editor opened only after success. Missing publisher, bundle or map ids fail the
 * step. A missing location shows an alert and completes with null once the user closes it. Both
 * save paths complete with the created map object.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Date;
import java.util.Map;

/**
 * Output: the added MapObject, or null when no location could be obtained.
 */
public class AddMapObjectWorkflowAction extends WorkflowAction {

    private final MapObjectService mapObjectService;
    private final AuthenticationManager authenticationManager;
    private final GPSManager gpsManager;
    private final NavigationManager navigationManager;
    private final ApplicationConfiguration appConfig;
    private final String publisherId;
    private final String bundleId;
    private final String mapId;
    private final MapObject.POIType poiType;
    private final boolean useCurrentLocation; // if true, customLocation will not be used and GPS will be used instead.
    private final Location customLocation;
    private final boolean saveBeforeEditing; // if true, will save points even when editing. If false, will edit point locally
    /**
     * When true, the user is taken to the edition deep link for the new point. Combined with
     * saveBeforeEditing false, the remote save is skipped.
     */
    private final boolean editAddedPoint;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final DateFormatter dateFormatter;

    public AddMapObjectWorkflowAction(String id, MapObjectService mapObjectService,
                                      AuthenticationManager authenticationManager, GPSManager gpsManager,
                                      NavigationManager navigationManager, ApplicationConfiguration appConfig,
                                      String publisherId, String bundleId, String mapId, MapObject.POIType poiType,
                                      boolean useCurrentLocation, Location customLocation,
                                      boolean saveBeforeEditing, boolean editAddedPoint, AlertManager alertManager,
                                      ResourceManager resourceManager, DateFormatter dateFormatter) {
        super(id);
        this.mapObjectService = mapObjectService;
        this.authenticationManager = authenticationManager;
        this.gpsManager = gpsManager;
        this.navigationManager = navigationManager;
        this.appConfig = appConfig;
        this.publisherId = publisherId;
        this.bundleId = bundleId;
        this.mapId = mapId;
        this.poiType = poiType;
        this.useCurrentLocation = useCurrentLocation;
        this.customLocation = customLocation;
        this.saveBeforeEditing = saveBeforeEditing;
        this.editAddedPoint = editAddedPoint;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.dateFormatter = dateFormatter;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, final WorkflowActionCallback callback) {
        // All three ids are needed both for saving and for building the deep link, so the step
        // fails here before any object is created.
        if(publisherId == null || bundleId == null || mapId == null) {
            if(callback != null) {
                OndagoError error = new OndagoError("missing_parameters", "Missing parameters");
                callback.handleFailure(error);
            }
            return;
        }

        // May be null. It is still passed to object creation and saving, but only a non-null user
        // sets the creator id.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        Location location;
        // GPS is used when requested or when no custom location exists, so location can only be
        // null when there is no last known fix.
        if(this.useCurrentLocation || this.customLocation == null) {
            GPSLocation gpsLocation = gpsManager.getLastKnownLocation();
            location = gpsLocation != null ? gpsLocation.getLocation() : null;
        } else {
            location = this.customLocation;
        }

        if(location == null) {
            // The step stays pending until the alert is closed, then completes rather than fails,
            // with null as output. The callback is not null-checked in this branch.
            alertManager.showAlertWithOKButton(resourceManager.getString(AddMapObjectWorkflowActionResources.UNABLE_TO_RETRIEVE_LOCATION_TITLE),
                    resourceManager.getString(AddMapObjectWorkflowActionResources.UNABLE_TO_RETRIEVE_LOCATION_Message),
                    new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            callback.handleCompleted(null);
                        }
                    });
        } else {
            // The object is created as NORMAL and immediately given the configured type, so the
            // later name rules depend on poiType, not on this argument.
            final MapObject mapObject = mapObjectService.createDefaultPointMapObject(location, false, true, false, false, authenticatedUser, MapObject.POIType.NORMAL);
            mapObject.setPOIType(this.poiType);

            // Terrain reports keep any name already set and get the default only when it is null
            // or empty. Emergencies always get the default name, overwriting any existing one.
            if(MapObject.POIType.TERRAIN_REPORT.equals(this.poiType)) {
                if(mapObject.getName() == null || mapObject.getName().isEmpty()) {
                    mapObject.setName(new MultiValue<String>(AddMapObjectWorkflowActionResources.TERRAIN_REPORT_DEFAULT_NAME));
                }
            } else if(MapObject.POIType.EMERGENCY.equals(this.poiType)) {
                mapObject.setName(new MultiValue<String>(AddMapObjectWorkflowActionResources.EMERGENCY_DEFAULT_NAME));
            }

            if(authenticatedUser != null) {
                mapObject.setCreatedByUserId(authenticatedUser.getUID());
            }

            // A creation date of zero or less falls back to the current time in milliseconds, so
            // the summary always carries a formatted date in the yyyy-MM-dd HH:mm pattern.
            long timestamp = mapObject.getCreationDate();
            if(timestamp <= 0) {
                timestamp = System.currentTimeMillis();
            }
            String dateStr = this.dateFormatter.format( new Date( timestamp ), "yyyy-MM-dd HH:mm");
            // Only English and French entries are written. Each fills its own template's %s with
            // the same date string, giving for example "Created on " followed by that date.
            mapObject.setSummary(new MultiValue<String>(new SimpleJSONMap(
                    "en", this.resourceManager.formatString(AddMapObjectWorkflowActionResources.CREATION_DATE_SUMMARY.get("en"), dateStr),
                    "fr", this.resourceManager.formatString(AddMapObjectWorkflowActionResources.CREATION_DATE_SUMMARY.get("fr"), dateStr)
            )));

            // Local path: the object is marked not ready to report and kept temporarily on the
            // device, so it can be edited before any upload. Completion follows navigation
            // directly, without a save result, and the callback is not null-checked here.
            if(this.editAddedPoint && !this.saveBeforeEditing) {
                mapObject.setReadyToReport(false);
                mapObjectService.saveMapObjectLocallyAndTemporarily(this.publisherId, this.bundleId, this.mapId, mapObject);

                // navigate directly go to edition
                String url = DeepLinkingBuilder.create(this.appConfig.getBaseAppDomain())
                        .forPublisher(this.publisherId)
                        .forMapBundle(this.bundleId)
                        .forMap(this.mapId)
                        .forMapObject(mapObject.getId())
                        .forEdition(true)
                        .build();
                this.navigationManager.navigateToURL(url, false);

                callback.handleCompleted(mapObject);
            } else {
                // Remote path: the object is marked ready to report, and completion waits for the
                // write callback.
                mapObject.setReadyToReport(true);

                mapObjectService.saveMapObject(authenticatedUser, this.publisherId, this.bundleId, this.mapId,
                        mapObject, new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                // Navigating only after a successful save means the editor opens
                                // on an object the service has already stored.
                                if (editAddedPoint) {
                                    // navigate directly go to edition
                                    String url = DeepLinkingBuilder.create(appConfig.getBaseAppDomain())
                                            .forPublisher(publisherId)
                                            .forMapBundle(bundleId)
                                            .forMap(mapId)
                                            .forMapObject(mapObject.getId())
                                            .forEdition(true)
                                            .build();
                                    navigationManager.navigateToURL(url, false);
                                }

                                if(callback != null) {
                                    callback.handleCompleted(mapObject);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // Save errors are passed on unchanged; no alert is shown and no
                                // navigation happens.
                                if(callback != null) {
                                    callback.handleFailure(error);
                                }
                            }
                        });
            }
        }
    }
}
