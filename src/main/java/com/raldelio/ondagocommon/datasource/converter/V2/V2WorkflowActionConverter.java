/*
 * Turns workflow-action descriptions held in JSONMap form into executable WorkflowAction objects;
 * the reverse direction is not supported. The converter is built once with every manager, service
 * and tracker that any action might need, and each created action gets only the dependencies its
 * type uses. convert reads the "type", "id" and "params" keys and passes them to createAction,
 * which picks one branch by exact type-string match, reads that type's parameters with defaults,
 * and constructs the action. Three types with more involved parameters are built by dedicated
 * helper methods. setupContext stores publisher, bundle and map IDs that are copied into
 * map-object actions at creation time, so it must be called before convert for those values to
 * reach them.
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
import com.raldelio.ondagocommon.event.EventBusEvent;
import com.raldelio.ondagocommon.event.RefreshMapDataEvent;
import com.raldelio.ondagocommon.event.UpdateMapActionIconUrlEvent;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;
import com.raldelio.ondagocommon.workflow.action.AddAccessCodeWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.AddMapObjectWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.CloseAppWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.EnableDisableFeatureWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.GetDeviceOrientationWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.GetFromJSONWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.GetGPSTrackerStateWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.GetVariableWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.GoToAnchorWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.HideLoadingIndicatorWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.IsBacktraceActiveWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.IsGPSTrackerRunningWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.LockDeviceOrientationWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.MakePhoneCallWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.NavigateWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.NetworkConnectionTestWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.PostEventOnEventBusWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.QueryEvoualaDatasourceWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SaveJSONEvoualaDatasourceWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SendSMSWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SetGPSTrackerStateWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SetIconButtonWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SetToJSONWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SetVariableWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShareTextMessageWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShowAlertWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ShowLoadingIndicatorWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;
import com.raldelio.ondagocommon.workflow.action.SleepWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.StartStopBacktraceWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.StartStopGPSTrackerWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ToggleGPSTrackerStateWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.ToggleSetFieldJSONWorkflowAction;
import com.raldelio.ondagocommon.workflow.action.UnlockDeviceOrientationWorkflowAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convert a JSONMap to a WorkflowAction
 */
@Deprecated
public class V2WorkflowActionConverter extends BaseConverter<WorkflowAction> {

    // Field
    public static final String FIELD_ID = "id";
    /**
     * Top-level keys of an action's JSONMap: convert reads "type" to choose the action class, "id"
     * as the action identifier and "params" as the map holding all type-specific settings.
     */
    public static final String FIELD_PARAMS = "params";
    public static final String FIELD_TYPE = "type";

    // Params name
    public static final String PARAM_ACCESS_CODE = "accessCode";
    /**
     * Keys looked up inside the "params" map. Several keys are shared by more than one action
     * type; for example "fieldId" is read by the GPS tracker, JSON toggle and datasource query
     * branches, and "value" is read by the single-choice, query, get-from-JSON and set-variable
     * branches.
     */
    public static final String PARAM_ACTIVE_DURATION_IN_SECONDS = "activeDurationInSeconds";
    public static final String PARAM_EVOUALA_SERVER = "evoualaServer";
    public static final String PARAM_EVOUALA_DATASOURCE_ID = "evoualaDatasourceId";
    public static final String PARAM_PHONE_NUMBER = "phoneNumber";
    public static final String PARAM_START_TIME = "startTime";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_DISPLAY_VALUE = "displayValue";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_OPTIONS = "options";
    public static final String PARAM_USE_CURRENT_LOCATION = "useCurrentLocation";
    public static final String PARAM_CUSTOM_LOCATION = "customLocation";
    public static final String PARAM_POI_TYPE = "poiType";
    public static final String PARAM_EDIT_MAP_OBJECT = "editMapObject";
    public static final String PARAM_SAVE_BEFORE_EDITING = "saveBeforeEditing";
    public static final String PARAM_FIELD_ID = "fieldId";
    public static final String PARAM_VALUE_ON = "valueOn";
    public static final String PARAM_VALUE_OFF = "valueOff";
    public static final String PARAM_ON_BY_DEFAULT = "onByDefault";
    public static final String PARAM_ENABLE = "enable";
    public static final String PARAM_DEFAULT_VALUE = "defaultValue";
    public static final String PARAM_SAVE_TO_OFFLINE_STORAGE = "saveToOfflineStorage";
    public static final String PARAM_ASYNC_SAVE_TO_OFFLINE_STORAGE = "asyncSaveToOfflineStorage";
    public static final String PARAM_PATH_TO_VALUE = "pathToValue";
    public static final String PARAM_TOKEN_VALUE = "tokenValue";
    public static final String PARAM_VALUE_ACTION = "valueAction";
    public static final String PARAM_URL = "url";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_FIELD_ENABLED = "enabled";
    public static final String PARAM_FIELD_FEATURE_ID = "featureId";
    public static final String PARAM_OPERATOR = "operator";
    public static final String PARAM_FORCE_START = "forceStart";
    public static final String PARAM_FORCE_STOP = "forceStop";
    public static final String PARAM_REGISTER_DEVICE_MODE = "registerDeviceMode";
    public static final String PARAM_ONLY_KEEP_PROPERTIES_FOR_GEOMETRY = "onlyKeepPropertiesForGeometry";
    public static final String PARAM_FIELD_TYPE_MAPPING = "fieldTypeMapping";
    public static final String PARAM_FIELD_BACKTRACE_LENGTH = "backtraceLength";
    public static final String PARAM_EVENT_TYPE = "eventType";
    public static final String PARAM_ACTION_ID = "actionId";
    public static final String PARAM_PRIVATE_CODE = "privateCode";
    public static final String PARAM_DURATION_IN_MS = "durationInMS";
    public static final String PARAM_VARIABLES = "variables";
    public static final String PARAM_VARIABLE_ID = "variableId";
    public static final String PARAM_ICON_URL = "iconUrl";
    public static final String PARAM_ANCHOR = "anchor";
    public static final String PARAM_ORIENTATION = "orientation";
    public static final String PARAM_IGNORE_SAVE_ERROR = "ignoreSaveError";

    // Workflow types
    public static final String TYPE_NAVIGATE = "navigate";
    /**
     * Accepted values of the "type" key. createAction compares them with equals, so matching is
     * exact and case-sensitive: "Navigate" or "NAVIGATE" match nothing, and convert returns null
     * for them.
     */
    public static final String TYPE_MAKE_PHONE_CALL = "makePhoneCall";
    public static final String TYPE_SEND_SMS = "sendSMS";
    public static final String TYPE_ADD_ACCESS_CODE = "addAccessCode";
    public static final String TYPE_SINGLECHOICE = "singleChoice";
    public static final String TYPE_SHARE_TEXT_MESSAGE = "shareTextMessage";
    public static final String TYPE_ADD_MAP_OBJECT = "addMapObject";
    public static final String TYPE_NETWORK_CONNECTION_TEST = "networkConnectionTest";
    public static final String TYPE_SHOW_ALERT = "showAlert";
    public static final String TYPE_SHOW_LOADING_INDICATOR = "showLoadingIndicator";
    public static final String TYPE_HIDE_LOADING_INDICATOR = "hideLoadingIndicator";
    public static final String TYPE_TOGGLE_GPS_TRACKER_STATE = "toggleGPSTrackerState";
    public static final String TYPE_TOGGLE_SET_JSON_FIELD = "toggleSetJSONField";
    public static final String TYPE_SET_TO_JSON = "setToJson";
    public static final String TYPE_SAVE_TO_EVOUALA_DATASOURCE = "saveToEvoualaDatasource";
    public static final String TYPE_SET_GPS_TRACKER_STATE = "setGPSTrackerState";
    public static final String TYPE_GET_GPS_TRACKER_STATE = "getGPSTrackerState";
    public static final String TYPE_SET_ICON_BUTTON = "setIconButtonWorkflowAction";
    public static final String TYPE_GET_FROM_JSON = "getFromJSON";
    public static final String TYPE_QUERY_EVOUALA_DATASOURCE = "queryEvoualaDatasource";
    public static final String TYPE_START_STOP_GPS_TRACKER = "startStopGPSTracker";
    public static final String TYPE_IS_GPS_TRACKER_RUNNING = "isGPSTrackerRunning";
    public static final String TYPE_START_STOP_BACKTRACE = "startStopBacktrace";
    public static final String TYPE_IS_BACKTRACE_ACTIVE = "isBacktraceActive";
    public static final String TYPE_SET_BACKGROUND_COLOR_BUTTON = "setBackgroundColorButton";
    public static final String TYPE_ENABLE_DISABLE_FEATURE = "enableDisableFeature";
    public static final String TYPE_CLOSE_APP = "closeApp";
    public static final String TYPE_POST_EVENT_ON_EVENT_BUS = "postEventOnEventBus";
    public static final String TYPE_LOCK_DEVICE_ORIENTATION = "lockDeviceOrientation";
    public static final String TYPE_SLEEP = "sleep";
    public static final String TYPE_SET_VARIABLE = "setVariable";
    public static final String TYPE_GET_VARIABLE = "getVariable";
    public static final String TYPE_GO_TO_ANCHOR = "goToAnchor";
    public static final String TYPE_UNLOCK_DEVICE_ORIENTATION = "unlockDeviceOrientation";
    public static final String TYPE_GET_DEVICE_ORIENTATION = "getDeviceOrientation";

    // Events
    public static final String EVENT_TYPE_REFRESH_MAP_DATA = "refreshMapData";
    /**
     * Accepted values of the "eventType" param for postEventOnEventBus actions;
     * createPostEventOnEventBusWorkflowAction maps each one to a concrete EventBusEvent subclass,
     * and any other value yields a null event.
     */
    public static final String EVENT_TYPE_UPDATE_MAP_ACTION_ICON_URL = "updateMapActionIconUrl";

    // Managers
    private final NavigationManager navigationManager;
    /**
     * Dependencies handed to the actions that need them. The converter only forwards these
     * references; every action it creates shares the same instances it was given.
     */
    private final InterAppManager interAppManager;
    private final AccessCodeManager accessCodeManager;
    private final ShareInformationManager shareInformationManager;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final MapObjectService mapObjectService;
    private final AuthenticationManager authenticationManager;
    private final GPSManager gpsManager;
    private final NetworkManager networkManager;
    private final Environment environment;
    private final DateFormatter dateFormatter;
    private final GPSTracker gpsTracker;
    private final GenericBitmapFactory bitmapFactory;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final TokenResolver tokenResolver;
    private final LocalGPSTracker localGPSTracker;
    private final OSSystem osSystem;
    private final EventBus eventBus;
    private final AsyncManager asyncManager;

    // EL context
    private String publisherId;
    /**
     * Context values set by setupContext and passed into AddMapObjectWorkflowAction when one is
     * created; they stay null until setupContext is called.
     */
    private String mapId;
    private String bundleId;
    /**
     * Application configuration set once in the constructor and forwarded to the add-map-object
     * and network-connection-test actions.
     */
    private final ApplicationConfiguration appConfig;

    /**
     * Constructor.
     *
     * @param navigationManager
     * @param interAppManager
     * @param accessCodeManager
     * @param shareInformationManager
     * @param resourceManager
     * @param alertManager
     * @param mapObjectService
     * @param authenticationManager
     * @param gpsManager
     * @param appConfig
     * @param dateFormatter
     * @param gpsTracker
     * @param bitmapFactory
     * @param evoualaRestAPIService
     * @param tokenResolver
     * @param localGPSTracker
     * @param osSystem
     * @param eventBus
     * @param asyncManager
     */
    public V2WorkflowActionConverter(final NavigationManager navigationManager,
                                     final InterAppManager interAppManager,
                                     final AccessCodeManager accessCodeManager,
                                     final ShareInformationManager shareInformationManager,
                                     final ResourceManager resourceManager,
                                     final AlertManager alertManager,
                                     final MapObjectService mapObjectService,
                                     final AuthenticationManager authenticationManager,
                                     final GPSManager gpsManager,
                                     final NetworkManager networkManager,
                                     final Environment environment,
                                     final ApplicationConfiguration appConfig,
                                     final DateFormatter dateFormatter,
                                     final GPSTracker gpsTracker,
                                     final GenericBitmapFactory bitmapFactory,
                                     final EvoualaRestAPIService evoualaRestAPIService,
                                     final TokenResolver tokenResolver,
                                     final LocalGPSTracker localGPSTracker,
                                     final OSSystem osSystem,
                                     final EventBus eventBus,
                                     final AsyncManager asyncManager) {
        // Each argument is stored as given, with no null checks, so a missing dependency only
        // surfaces when an action type that uses it is created or executed.
        this.navigationManager = navigationManager;
        this.interAppManager = interAppManager;
        this.accessCodeManager = accessCodeManager;
        this.shareInformationManager = shareInformationManager;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.mapObjectService = mapObjectService;
        this.authenticationManager = authenticationManager;
        this.gpsManager = gpsManager;
        this.networkManager = networkManager;
        this.environment = environment;
        this.appConfig = appConfig;
        this.dateFormatter = dateFormatter;
        this.gpsTracker = gpsTracker;
        this.bitmapFactory = bitmapFactory;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.tokenResolver = tokenResolver;
        this.localGPSTracker = localGPSTracker;
        this.osSystem = osSystem;
        this.eventBus = eventBus;
        this.asyncManager = asyncManager;
    }

    /**
     * Setup context in order to use it in EL.
     *
     * @param publisherId The publisher ID.
     * @param bundleId    The Bundle ID.
     * @param mapId       The Map ID.
     */
    public void setupContext(String publisherId, String bundleId, String mapId) {
        // Because the values are read when an action is constructed, actions created before this
        // call keep whatever context was current at that time; calling it again only affects
        // actions converted afterwards.
        this.publisherId = publisherId;
        this.bundleId = bundleId;
        this.mapId = mapId;
    }

    @Override
    public WorkflowAction convert(JSONMap fromObject) {
        // Both type and id fall back to null when absent; a null id is passed through to the
        // action unchanged, but a null type stops conversion.
        String type = getString(fromObject, FIELD_TYPE, null);
        String id = getString(fromObject, FIELD_ID, null);
        WorkflowAction action = null;
        if (type != null) {
            // Params are read only when a type is present, and the map is passed unchanged to
            // createAction; the helper methods below accept a null params map, but several
            // branches of createAction call params.get directly.
            JSONMap params = fromObject.getMap(FIELD_PARAMS);
            action = createAction(type, id, params);
        }
        // Null here means either the JSON had no type or createAction did not recognise it, so
        // callers cannot tell these two cases apart.
        return action;
    }

    @Override
    public JSONMap convert(WorkflowAction toObject) {
        // Only the JSON-to-action direction is implemented; any call to this overload throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Create an {@link WorkflowAction} from the parameters.
     *
     * @param type   The WorkflowAction type.
     * @param id     The WorkflowAction ID.
     * @param params The WorkflowAction parameters.
     * @return The created {@link WorkflowAction}
     */
    private WorkflowAction createAction(String type, String id, JSONMap params) {
        // Walks an if/else chain of type constants and stops at the first exact match, so each
        // type builds exactly one action class. A type not listed here, including some constants
        // declared above, leaves action null and null is returned.
        WorkflowAction action = null;
        if (TYPE_NAVIGATE.equals(type)) {
            String url = getString(params, PARAM_URL, null);
            action = new NavigateWorkflowAction(id, navigationManager, url);
        } else if (TYPE_MAKE_PHONE_CALL.equals(type)) {
            String phoneNumber = getString(params, PARAM_PHONE_NUMBER, null);
            action = new MakePhoneCallWorkflowAction(id, interAppManager, phoneNumber);
        } else if (TYPE_SEND_SMS.equals(type)) {
            String phoneNumber = getString(params, PARAM_PHONE_NUMBER, null);
            String message = getString(params, PARAM_MESSAGE, null);
            action = new SendSMSWorkflowAction(id, interAppManager, phoneNumber, message);
        } else if (TYPE_ADD_ACCESS_CODE.equals(type)) {
            String accessCode = getString(params, PARAM_ACCESS_CODE, null);
            // Missing startTime and activeDurationInSeconds both default to 0 and privateCode
            // defaults to false; the numbers are passed as read, with no range checks.
            long startTime = getLong(params, PARAM_START_TIME,
                    0L);
            long durationInSeconds = getLong(params, PARAM_ACTIVE_DURATION_IN_SECONDS, 0L);
            boolean privateCode = getBoolean(params, PARAM_PRIVATE_CODE, false);
            action = new AddAccessCodeWorkflowAction(id, accessCodeManager, accessCode, startTime, durationInSeconds, privateCode);
        } else if (TYPE_SINGLECHOICE.equals(type)) {
            MultiValue<String> title = getStringMultiValue(params, PARAM_TITLE, null);
            MultiValue<String> message = getStringMultiValue(params, PARAM_MESSAGE, null);
            // The options list is always created, so a missing or null "options" param gives the
            // action an empty list rather than null. Each entry must be a map with a localisable
            // displayValue and a plain string value.
            List<SingleChoiceAction.Option> options = new ArrayList<SingleChoiceAction.Option>();
            JSONList optionParams = getList(params, PARAM_OPTIONS, null);
            if (optionParams != null) {
                for (int i = 0; i < optionParams.size(); i++) {
                    JSONMap optionParam = optionParams.getMap(i);
                    MultiValue<String> displayValue = getStringMultiValue(optionParam, PARAM_DISPLAY_VALUE, null);
                    String value = getString(optionParam, PARAM_VALUE, null);
                    options.add(new SingleChoiceAction.Option(displayValue, value));
                }
            }
            // Options keep the order they have in the JSON list, since they are appended by index.
            action = new SingleChoiceAction(id, navigationManager, title, message, options);
        } else if (TYPE_SHARE_TEXT_MESSAGE.equals(type)) {
            MultiValue<String> message = getStringMultiValue(params, PARAM_MESSAGE, null);
            action = new ShareTextMessageWorkflowAction(id, shareInformationManager, resourceManager, message);
        } else if (TYPE_SHOW_ALERT.equals(type)) {
            MultiValue<String> title = getStringMultiValue(params, PARAM_TITLE, null);
            MultiValue<String> message = getStringMultiValue(params, PARAM_MESSAGE, null);
            // When the alert type is absent, the default is the lowercase name of OK_BUTTON, so
            // the string passed to fromString has the same form as a configured value in
            // lowercase.
            String typeAlert = getString(params, PARAM_TYPE, ShowAlertWorkflowAction.Type.OK_BUTTON.toString().toLowerCase());
            action = new ShowAlertWorkflowAction(id, alertManager, resourceManager, title, message, ShowAlertWorkflowAction.Type.fromString
                    (typeAlert));
        } else if (TYPE_ADD_MAP_OBJECT.equals(type)) {
            Location customLocation = getLocation(params, PARAM_CUSTOM_LOCATION, null);
            // The default for useCurrentLocation depends on customLocation: with no custom
            // location the default is true, and with one the default is false. For example, params
            // containing only a customLocation yield useCurrentLocation false, while an explicit
            // "useCurrentLocation": true still overrides it.
            Boolean useCurrentLocation = getBoolean(params, PARAM_USE_CURRENT_LOCATION, customLocation != null ? false : true);
            boolean editMapObject = getBoolean(params, PARAM_EDIT_MAP_OBJECT, false);
            boolean saveBeforeEditing = getBoolean(params, PARAM_SAVE_BEFORE_EDITING, false);
            // The POI type defaults to the lowercase name of NORMAL before fromString parses it.
            // publisherId, bundleId and mapId are the values last set by setupContext.
            action = new AddMapObjectWorkflowAction(id, mapObjectService,
                    authenticationManager, gpsManager, navigationManager,
                    appConfig, publisherId, bundleId, mapId,
                    MapObject.POIType.fromString(getString(params, PARAM_POI_TYPE, MapObject.POIType.NORMAL.toString().toLowerCase())),
                    useCurrentLocation, customLocation,
                    saveBeforeEditing, editMapObject,
                    alertManager, resourceManager, dateFormatter);
        } else if (TYPE_NETWORK_CONNECTION_TEST.equals(type)) {
            // Takes no params; everything this action needs comes from the injected network
            // manager, environment, alert manager and configuration.
            action = new NetworkConnectionTestWorkflowAction(id, networkManager, environment, alertManager, appConfig);
        } else if (TYPE_SHOW_LOADING_INDICATOR.equals(type)) {
            action = new ShowLoadingIndicatorWorkflowAction(id, alertManager);
        } else if (TYPE_HIDE_LOADING_INDICATOR.equals(type)) {
            action = new HideLoadingIndicatorWorkflowAction(id, alertManager);
        } else if (TYPE_TOGGLE_GPS_TRACKER_STATE.equals(type)) {
            // valueOn and valueOff are passed as raw objects, so they may be strings, numbers,
            // booleans or nested JSON. onByDefault defaults to false and enable defaults to true.
            action = new ToggleGPSTrackerStateWorkflowAction(id, gpsTracker, getString(params, PARAM_FIELD_ID, null), params.get(PARAM_VALUE_ON),
                    params.get(PARAM_VALUE_OFF), getBoolean(params, PARAM_ON_BY_DEFAULT, false), getBoolean(params, PARAM_ENABLE, true));
        } else if (TYPE_TOGGLE_SET_JSON_FIELD.equals(type)) {
            // Uses the same parameter layout and defaults as the GPS tracker toggle above, but
            // without a tracker, so the toggled value is only stored in the given field.
            action = new ToggleSetFieldJSONWorkflowAction(id, getString(params, PARAM_FIELD_ID, null), params.get(PARAM_VALUE_ON),
                    params.get(PARAM_VALUE_OFF), getBoolean(params, PARAM_ON_BY_DEFAULT, false), getBoolean(params, PARAM_ENABLE, true));
        } else if (TYPE_SET_TO_JSON.equals(type)) {
            // The three maps are passed through as read from params; any of them may be null if
            // its key is absent.
            action = new SetToJSONWorkflowAction(id, params.getMap(PARAM_DEFAULT_VALUE), tokenResolver, params.getMap(PARAM_TOKEN_VALUE), params
                    .getMap(PARAM_FIELD_TYPE_MAPPING));
        } else if (TYPE_SET_GPS_TRACKER_STATE.equals(type)) {
            // valueAction is forwarded as a raw object together with the token resolver, so its
            // interpretation is left to the action.
            action = new SetGPSTrackerStateWorkflowAction(id, gpsTracker, tokenResolver, getString(params, PARAM_FIELD_ID, null),
                    params.get(PARAM_VALUE_ACTION));
        } else if (TYPE_GET_GPS_TRACKER_STATE.equals(type)) {
            action = new GetGPSTrackerStateWorkflowAction(id, gpsTracker, getString(params, PARAM_FIELD_ID, null));
        } else if (TYPE_SET_ICON_BUTTON.equals(type)) {
            // A missing iconUrl is passed as null.
            String iconUrl = getString(params, PARAM_ICON_URL, null);
            // prepareForOfflineUsage runs right after construction, during conversion, before the
            // action is ever executed.
            action = new SetIconButtonWorkflowAction(id, iconUrl, bitmapFactory);
            ((SetIconButtonWorkflowAction) action).prepareForOfflineUsage();
        } else if (TYPE_QUERY_EVOUALA_DATASOURCE.equals(type)) {
            // The datasource ID defaults to 0 and the operator string defaults to null before it
            // is passed to QueryFilterOperator.fromString; the comparison value is forwarded
            // untyped, and onlyKeepPropertiesForGeometry defaults to true.
            action = new QueryEvoualaDatasourceWorkflowAction(id, evoualaRestAPIService, tokenResolver, getInt(params, PARAM_EVOUALA_DATASOURCE_ID,
                    0), getString(params, PARAM_FIELD_ID, null), EvoualaRestAPIService.QueryFilterOperator.fromString(getString(params, PARAM_OPERATOR, null)),
                    params.get(PARAM_VALUE), getBoolean(params, PARAM_ONLY_KEEP_PROPERTIES_FOR_GEOMETRY, true));
        } else if (TYPE_SAVE_TO_EVOUALA_DATASOURCE.equals(type)) {
            // Defaults here are datasource ID 0, no server, saveToOfflineStorage true,
            // asyncSaveToOfflineStorage false and ignoreSaveError false. The defaultValue map is
            // forwarded as read and may be null.
            action = new SaveJSONEvoualaDatasourceWorkflowAction(id, evoualaRestAPIService, getInt(params, PARAM_EVOUALA_DATASOURCE_ID, 0),
                    getString(params, PARAM_EVOUALA_SERVER, null), getBoolean(params, PARAM_SAVE_TO_OFFLINE_STORAGE, true), getBoolean(params, PARAM_ASYNC_SAVE_TO_OFFLINE_STORAGE, false), params.getMap(PARAM_DEFAULT_VALUE), getBoolean(params, PARAM_IGNORE_SAVE_ERROR, false));
        } else if (TYPE_GET_FROM_JSON.equals(type)) {
            // Only a JSON instance is kept as the source value; a string, number or other non-JSON
            // value is dropped and the action receives null.
            Object value = params.get(PARAM_VALUE);
            JSON json = null;
            if (value instanceof JSON) {
                json = (JSON) value;
            }
            action = new GetFromJSONWorkflowAction(id, getString(params, PARAM_PATH_TO_VALUE, null), json);
        } else if (TYPE_START_STOP_GPS_TRACKER.equals(type)) {
            // forceStart and forceStop both default to false. When registerDeviceMode is absent,
            // the default is the plain toString of AUTO_REGISTER, not a lowercased form as in the
            // alert and POI branches.
            action = new StartStopGPSTrackerWorkflowAction(id, gpsTracker, getBoolean(params, PARAM_FORCE_START, false), getBoolean(params,
                    PARAM_FORCE_STOP, false), StartStopGPSTrackerWorkflowAction.RegisterDeviceMode.fromString(getString(params,
                    PARAM_REGISTER_DEVICE_MODE, StartStopGPSTrackerWorkflowAction.RegisterDeviceMode.AUTO_REGISTER.toString())), navigationManager
                    , alertManager);
        } else if (TYPE_IS_GPS_TRACKER_RUNNING.equals(type)) {
            action = new IsGPSTrackerRunningWorkflowAction(id, gpsTracker);
        } else if (TYPE_START_STOP_BACKTRACE.equals(type)) {
            // A missing backtraceLength is passed as 0.
            action = new StartStopBacktraceWorkflowAction(id, localGPSTracker, getInt(params, PARAM_FIELD_BACKTRACE_LENGTH, 0));
        } else if (TYPE_IS_BACKTRACE_ACTIVE.equals(type)) {
            // Reads the state of the local tracker, the same instance that startStopBacktrace
            // actions use.
            action = new IsBacktraceActiveWorkflowAction(id, localGPSTracker);
        } else if (TYPE_CLOSE_APP.equals(type)) {
            action = new CloseAppWorkflowAction(id, osSystem);
        } else if (TYPE_ENABLE_DISABLE_FEATURE.equals(type)) {
            // The feature is disabled by default when "enabled" is absent. This branch passes the
            // EventBus instance from getInstance instead of the eventBus field given to the
            // constructor.
            action = new EnableDisableFeatureWorkflowAction(id, getString(params, PARAM_FIELD_FEATURE_ID, null), getBoolean(params,
                    PARAM_FIELD_ENABLED, false), EventBus.getInstance());
        } else if (TYPE_POST_EVENT_ON_EVENT_BUS.equals(type)) {
            action = createPostEventOnEventBusWorkflowAction(id, params);
        } else if (TYPE_LOCK_DEVICE_ORIENTATION.equals(type)) {
            action = createLockDeviceOrientationWorkflowAction(id, params);
        } else if (TYPE_SLEEP.equals(type)) {
            // A missing duration gives a sleep of 0 milliseconds.
            action = new SleepWorkflowAction(id, asyncManager, getLong(params, PARAM_DURATION_IN_MS, 0L));
        } else if (TYPE_SET_VARIABLE.equals(type)) {
            action = createSetVariableWorkflowAction(id, params);
        } else if (TYPE_GET_VARIABLE.equals(type)) {
            // Only the variable ID is stored; it is not checked against any variables set by
            // setVariable actions.
            action = new GetVariableWorkflowAction(id, getString(params, PARAM_VARIABLE_ID, null));
        } else if (TYPE_GO_TO_ANCHOR.equals(type)) {
            // A missing anchor is passed as null.
            action = new GoToAnchorWorkflowAction(id, getString(params, PARAM_ANCHOR, null));
        } else if (TYPE_UNLOCK_DEVICE_ORIENTATION.equals(type)) {
            // Unlocking takes no params and only needs the injected event bus, the same one lock
            // actions receive.
            action = new UnlockDeviceOrientationWorkflowAction(id, eventBus);
        } else if (TYPE_GET_DEVICE_ORIENTATION.equals(type)) {
            // Reads orientation through the injected environment; no params are used.
            action = new GetDeviceOrientationWorkflowAction(id, environment);
        }
        return action;
    }

    /**
     * Create the {@link PostEventOnEventBusWorkflowAction} from a params.
     *
     * @param id
     * @param params
     */
    private PostEventOnEventBusWorkflowAction createPostEventOnEventBusWorkflowAction(String id, JSONMap params) {
        // A null params map and a missing eventType both give a null type here.
        String type = params != null ? params.getString(PARAM_EVENT_TYPE) : null;
        EventBusEvent event = null;
        // Switching on a null String throws NullPointerException in Java, so null is replaced with
        // an empty string, which matches no case and leaves the event null.
        switch (type != null ? type : "") {
            case EVENT_TYPE_REFRESH_MAP_DATA:
                // The refresh event carries no data, so no further params are read.
                event = new RefreshMapDataEvent();
                break;
            case EVENT_TYPE_UPDATE_MAP_ACTION_ICON_URL:
                // Reads actionId and url from the same params map as eventType; either may be
                // null. This is the last case, so it needs no break.
                event = new UpdateMapActionIconUrlEvent(getString(params, PARAM_ACTION_ID, null), getString(params, PARAM_URL, null));
        }
        // The action is created even when the event type is missing or unknown, in which case it
        // carries a null event.
        return new PostEventOnEventBusWorkflowAction(id, eventBus, event);
    }

    /**
     * Create the {@link SetVariableWorkflowAction} from a params.
     *
     * @param id
     * @param params
     */
    private SetVariableWorkflowAction createSetVariableWorkflowAction(String id, JSONMap params) {
        // A null params map or a missing "variables" key gives an empty map, so the action is
        // still created with no variables.
        JSONList variablesParams = params != null ? params.getList(PARAM_VARIABLES) : null;
        Map<String, Object> variables = new HashMap<String, Object>();
        if (variablesParams != null) {
            for (int i = 0; i < variablesParams.size(); i++) {
                // Each list entry must be a map with a variableId and a value. The value is cast
                // to String, so a number or boolean value throws ClassCastException during
                // conversion. With duplicate IDs, HashMap keeps the value from the later entry;
                // for example two entries with id "x" and values "1" then "2" leave x mapped to
                // "2".
                JSONMap variableParams = variablesParams.getMap(i);
                variables.put(variableParams.getString(PARAM_VARIABLE_ID), (String) variableParams.get(PARAM_VALUE));
            }
        }
        // The token resolver is handed over with the raw string values, so any tokens inside them
        // are left for the action to resolve.
        return new SetVariableWorkflowAction(id, tokenResolver, variables);
    }

    /**
     * Create the {@link LockDeviceOrientationWorkflowAction} from a params.
     *
     * @param id
     * @param params
     */
    private LockDeviceOrientationWorkflowAction createLockDeviceOrientationWorkflowAction(String id, JSONMap params) {
        // A null params map or a missing "orientation" key leaves the orientation null.
        String type = params != null ? params.getString(PARAM_ORIENTATION) : null;
        Environment.DeviceOrientation orientation = null;
        if (type != null) {
            // Comparison lowercases both sides, so "Landscape", "LANDSCAPE" and "landscape" all
            // select LANDSCAPE. Any value other than landscape or portrait matches neither branch.
            if (Environment.DeviceOrientation.LANDSCAPE.toString().toLowerCase().equals(type.toLowerCase())) {
                orientation = Environment.DeviceOrientation.LANDSCAPE;
            } else if (Environment.DeviceOrientation.PORTRAIT.toString().toLowerCase().equals(type.toLowerCase())) {
                orientation = Environment.DeviceOrientation.PORTRAIT;
            }
        }
        // The action is built even when orientation stays null, so an unrecognised or absent
        // orientation reaches the action as null.
        return new LockDeviceOrientationWorkflowAction(id, eventBus, orientation);
    }

}
