/*
 * Translates a GPS tracker configuration between its JSON map form and a GPSTrackerConfig, in both
 * directions. The flat settings are read and written directly against the key constants: sync
 * flags, server URL, logged user IDs, interval and length integers, and a visibility flag. The
 * forms list is handed to a V2FormConverter. Up to four workflows sit under a nested "workflows"
 * object keyed start, stop, beforeSync and afterSync, and all of them go through one shared
 * V2WorkflowConverter. Both nested converters are built once in the constructor and reused by
 * every call, so the long constructor parameter list exists only to feed them.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.OSSystem;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GPSTrackerConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;

public class V2GPSTrackerConfigConverter extends BaseConverter<GPSTrackerConfig> {

    /**
     * JSON keys of the serialized config. The same constant is used for reading and writing, so
     * renaming a value changes the stored format and stops older data from being read under that
     * key.
     */
    public static final String FIELD_SYNC_TO_TRACCAR_ACTIVATED = "syncToTraccarActivated";
    public static final String FIELD_SYNC_TO_EVOUALA_ACTIVATED = "syncToEvoualaActivated";
    public static final String FIELD_TRACCAR_SERVER_URL = "traccarServerUrl";
    public static final String FIELD_USER_IDS_ACTIVATED_LOGS = "userIdsWithActivatedLogs";
    public static final String FIELD_NETWORK_TRANSMISSION_INTERVAL = "networkTransmissionInterval";
    /**
     * Some key names do not match their model properties: this one carries backtraceDotsLength,
     * and FIELD_ALLOW_MINIMUM_INTERVALS_EDITION carries allowSettingsEdition.
     */
    public static final String FIELD_BACKTRACE_DOTS_LENGTH_INTERVAL  = "backtraceDotsLengthInterval";
    public static final String FIELD_ALLOW_MINIMUM_INTERVALS_EDITION  = "allowMinimumIntervalsEdition";
    public static final String FIELD_MINIMUM_DISTANCE_INTERVAL = "minimumDistanceInterval";
    public static final String FIELD_MINIMUM_HEADING_INTERVAL = "minimumHeadingInterval";
    public static final String FIELD_MINIMUM_TIME_INTERVAL = "minimumTimeInterval";
    public static final String FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS = "minimumMillisecondsBetweenPoints";
    public static final String FIELD_TRACCAR_SERVER_URL_VISIBLE = "traccarServerUrlVisible";
    public static final String FIELD_FORMS = "forms";
    public static final String FIELD_WORKFLOWS = "workflows";

    /**
     * Nested converters, created once per instance in the constructor. The form converter handles
     * the forms list, and the workflow converter handles each of the four workflow entries.
     */
    private final V2FormConverter formConverter;
    private final V2WorkflowConverter workflowConverter;

    /**
     * Keys inside the nested workflows object, not at the top level of the config map.
     */
    public static final String WORKFLOW_START = "start";
    public static final String WORKFLOW_STOP = "stop";
    public static final String WORKFLOW_BEFORE_SYNC = "beforeSync";
    public static final String WORKFLOW_AFTER_SYNC = "afterSync";

    /**
     * Only genericBitmapFactory is shared by both nested converters. Every other dependency is
     * passed straight through to V2WorkflowConverter in the same order and is not kept by this
     * class.
     */
    public V2GPSTrackerConfigConverter(NavigationManager navigationManager,
                                       InterAppManager interAppManager,
                                       AccessCodeManager accessCodeManager,
                                       ShareInformationManager shareInformationManager,
                                       ResourceManager resourceManager,
                                       AlertManager alertManager,
                                       MapObjectService mapObjectService,
                                       AuthenticationManager authenticationManager,
                                       GPSManager gpsManager,
                                       NetworkManager networkManager,
                                       Environment environment,
                                       ApplicationConfiguration applicationConfiguration,
                                       DateFormatter dateFormatter,
                                       GPSTracker gpsTracker,
                                       GenericBitmapFactory genericBitmapFactory,
                                       EvoualaRestAPIService evoualaRestAPIService,
                                       TokenResolver tokenResolver,
                                       LocalGPSTracker localGPSTracker,
                                       OSSystem osSystem,
                                       EventBus eventBus,
                                       AsyncManager asyncManager) {
        this.formConverter = new V2FormConverter(genericBitmapFactory);
        this.workflowConverter = new V2WorkflowConverter(
                navigationManager,
                interAppManager,
                accessCodeManager,
                shareInformationManager,
                resourceManager,
                alertManager,
                mapObjectService,
                authenticationManager,
                gpsManager,
                networkManager,
                environment,
                applicationConfiguration,
                dateFormatter,
                gpsTracker,
                genericBitmapFactory,
                evoualaRestAPIService,
                tokenResolver,
                localGPSTracker,
                osSystem,
                eventBus,
                asyncManager
        );
    }

    /**
     * Builds a config from a map, which must be non-null because getList and getMap are called on
     * it directly. The third argument of each scalar getter is the fallback for a missing key: the
     * sync flags and the edition flag get null, the URL-visibility flag gets false, and every
     * integer gets 0. Forms and workflows are only set when their JSON entry is present, so absent
     * ones keep whatever GPSTrackerConfig starts with.
     */
    @Override
    public GPSTrackerConfig convert(JSONMap map) {
        GPSTrackerConfig gpsTrackerConfig = new GPSTrackerConfig();
        gpsTrackerConfig.setSyncToTraccarActivated(getBoolean(map, FIELD_SYNC_TO_TRACCAR_ACTIVATED, null));
        gpsTrackerConfig.setSyncToEvoualaActivated(getBoolean(map, FIELD_SYNC_TO_EVOUALA_ACTIVATED, null));
        gpsTrackerConfig.setTraccarServerUrl(getString(map, FIELD_TRACCAR_SERVER_URL, null));
        gpsTrackerConfig.setUserIdsWithActivatedLogs(getStringList(map, FIELD_USER_IDS_ACTIVATED_LOGS, null));
        gpsTrackerConfig.setNetworkTransmissionInterval(getInt(map, FIELD_NETWORK_TRANSMISSION_INTERVAL, 0));
        gpsTrackerConfig.setBacktraceDotsLength(getInt(map, FIELD_BACKTRACE_DOTS_LENGTH_INTERVAL, 0));
        gpsTrackerConfig.setAllowSettingsEdition(getBoolean(map, FIELD_ALLOW_MINIMUM_INTERVALS_EDITION, null));
        gpsTrackerConfig.setMinimumDistanceInterval(getInt(map, FIELD_MINIMUM_DISTANCE_INTERVAL, 0));
        gpsTrackerConfig.setMinimumHeadingInterval(getInt(map, FIELD_MINIMUM_HEADING_INTERVAL, 0));
        gpsTrackerConfig.setMinimumTimeInterval(getInt(map, FIELD_MINIMUM_TIME_INTERVAL, 0));
        gpsTrackerConfig.setMinimumMillisecondsBetweenPoints(getInt(map, FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS, 0));
        gpsTrackerConfig.setTraccarServerUrlVisible(getBoolean(map, FIELD_TRACCAR_SERVER_URL_VISIBLE, false));
        // A missing forms entry leaves the forms unset instead of setting an empty list.
        JSONList formsJSONList = map.getList(FIELD_FORMS);
        if (formsJSONList != null) {
            gpsTrackerConfig.setForms(this.formConverter.convert(formsJSONList));
        }
        // Each of the four workflow sub-maps is optional and converted independently. For example,
        // {"workflows":{"stop":{...}}} sets only the stop workflow and leaves start, beforeSync
        // and afterSync untouched.
        JSONMap workflowsJSONMap = map.getMap(FIELD_WORKFLOWS);
        if (workflowsJSONMap != null) {
            JSONMap startWorkflowJSONMap = workflowsJSONMap.getMap(WORKFLOW_START);
            if (startWorkflowJSONMap != null) {
                gpsTrackerConfig.setStartWorkflow(this.workflowConverter.convert(startWorkflowJSONMap));
            }
            JSONMap stopWorkflowJSONMap = workflowsJSONMap.getMap(WORKFLOW_STOP);
            if (stopWorkflowJSONMap != null) {
                gpsTrackerConfig.setStopWorkflow(this.workflowConverter.convert(stopWorkflowJSONMap));
            }
            JSONMap beforeSyncWorkflowJSONMap = workflowsJSONMap.getMap(WORKFLOW_BEFORE_SYNC);
            if (beforeSyncWorkflowJSONMap != null) {
                gpsTrackerConfig.setBeforeSyncWorkflow(this.workflowConverter.convert(beforeSyncWorkflowJSONMap));
            }
            JSONMap afterSyncWorkflowJSONMap = workflowsJSONMap.getMap(WORKFLOW_AFTER_SYNC);
            if (afterSyncWorkflowJSONMap != null) {
                gpsTrackerConfig.setAfterSyncWorkflow(this.workflowConverter.convert(afterSyncWorkflowJSONMap));
            }
        }
        return gpsTrackerConfig;
    }

    /**
     * Serializes a config into a new map. The two sync flags, the edition flag, the URL-visibility
     * flag and all integer settings are put without any check, so a zero interval is still
     * written. The server URL, the user ID list, the forms and the workflows are only written when
     * non-null.
     */
    @Override
    public JSONMap convert(GPSTrackerConfig gpsTrackerConfig) {
        JSONMap map = new SimpleJSONMap();
        map.put(FIELD_SYNC_TO_TRACCAR_ACTIVATED, gpsTrackerConfig.getSyncToTraccarActivated());
        map.put(FIELD_SYNC_TO_EVOUALA_ACTIVATED, gpsTrackerConfig.getSyncToEvoualaActivated());
        if (gpsTrackerConfig.getTraccarServerUrl() != null) {
            map.put(FIELD_TRACCAR_SERVER_URL, gpsTrackerConfig.getTraccarServerUrl());
        }
        if (gpsTrackerConfig.getUserIdsWithActivatedLogs() != null) {
            // The user IDs are wrapped in a SimpleJSONList before being put, pairing with the
            // getStringList read in the other direction.
            map.put(FIELD_USER_IDS_ACTIVATED_LOGS, new SimpleJSONList(gpsTrackerConfig.getUserIdsWithActivatedLogs()));
        }
        map.put(FIELD_NETWORK_TRANSMISSION_INTERVAL, gpsTrackerConfig.getNetworkTransmissionInterval());
        map.put(FIELD_BACKTRACE_DOTS_LENGTH_INTERVAL, gpsTrackerConfig.getBacktraceDotsLength());
        map.put(FIELD_ALLOW_MINIMUM_INTERVALS_EDITION, gpsTrackerConfig.isAllowSettingsEdition());
        map.put(FIELD_MINIMUM_DISTANCE_INTERVAL, gpsTrackerConfig.getMinimumDistanceInterval());
        map.put(FIELD_MINIMUM_HEADING_INTERVAL, gpsTrackerConfig.getMinimumHeadingInterval());
        map.put(FIELD_MINIMUM_TIME_INTERVAL, gpsTrackerConfig.getMinimumTimeInterval());
        map.put(FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS, gpsTrackerConfig.getMinimumMillisecondsBetweenPoints());
        map.put(FIELD_TRACCAR_SERVER_URL_VISIBLE, gpsTrackerConfig.isTraccarServerUrlVisible());
        if (gpsTrackerConfig.getForms() != null) {
            JSONList formsJSONList = this.formConverter.convert(gpsTrackerConfig.getForms());
            map.put(FIELD_FORMS, formsJSONList);
        }
        // The workflows object is only created when at least one workflow is set. A config with
        // none produces no workflows key at all instead of an empty object, and a config with only
        // a start workflow yields {"workflows":{"start":{...}}}.
        if (gpsTrackerConfig.getStartWorkflow() != null ||
            gpsTrackerConfig.getStopWorkflow() != null ||
            gpsTrackerConfig.getBeforeSyncWorkflow() != null ||
            gpsTrackerConfig.getAfterSyncWorkflow() != null) {
            JSONMap workflowsJSONMap = new SimpleJSONMap();
            if (gpsTrackerConfig.getStartWorkflow() != null) {
                JSONMap startWorkflowJSONMap = this.workflowConverter.convert(gpsTrackerConfig.getStartWorkflow());
                workflowsJSONMap.put(WORKFLOW_START, startWorkflowJSONMap);
            }
            if (gpsTrackerConfig.getStopWorkflow() != null) {
                JSONMap stopWorkflowJSONMap = this.workflowConverter.convert(gpsTrackerConfig.getStopWorkflow());
                workflowsJSONMap.put(WORKFLOW_STOP, stopWorkflowJSONMap);
            }
            if (gpsTrackerConfig.getBeforeSyncWorkflow() != null) {
                JSONMap beforeSyncWorkflowJSONMap = this.workflowConverter.convert(gpsTrackerConfig.getBeforeSyncWorkflow());
                workflowsJSONMap.put(WORKFLOW_BEFORE_SYNC, beforeSyncWorkflowJSONMap);
            }
            if (gpsTrackerConfig.getAfterSyncWorkflow() != null) {
                JSONMap afterSyncWorkflowJSONMap = this.workflowConverter.convert(gpsTrackerConfig.getAfterSyncWorkflow());
                workflowsJSONMap.put(WORKFLOW_AFTER_SYNC, afterSyncWorkflowJSONMap);
            }
            map.put(FIELD_WORKFLOWS, workflowsJSONMap);
        }
        return map;
    }
}
