/*
 * Builds concrete WorkflowAction objects from JSON workflow steps: the top-level "type" string
 * picks the action class, and the "params" map fills its constructor. The converter holds the
 * managers and services it was constructed with and hands the relevant ones to each action it
 * creates. setupContext must be called before an addMapObject step is converted, because that
 * branch asserts the stored publisher, bundle and map ids are non-null. Conversion is one-way. A
 * missing type or id, or an unknown type, gives null, while several enum-valued params throw when
 * their string matches no constant.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.accesscode.AccessCodeManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.gps.tracker.GPSTracker
import com.zaltavik.shared.graphics.GenericBitmapFactory
import com.zaltavik.shared.interapp.InterAppManager
import com.zaltavik.shared.navigation.NavigationManager
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.resource.ResourceManager
import com.zaltavik.shared.service.EvoualaRestAPIService
import com.zaltavik.shared.service.MapObjectService
import com.zaltavik.shared.social.ShareInformationManager
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.token.TokenResolverImpl
import com.zaltavik.shared.ui.alert.AlertManager
import com.zaltavik.shared.workflow.action.AddAccessCodeWorkflowAction
import com.zaltavik.shared.workflow.action.AddMapObjectWorkflowAction
import com.zaltavik.shared.workflow.action.AskForPermissionWorkflowAction
import com.zaltavik.shared.workflow.action.FailWorkflowAction
import com.zaltavik.shared.workflow.action.GetFromJSONWorkflowAction
import com.zaltavik.shared.workflow.action.GetGPSTrackerStateWorkflowAction
import com.zaltavik.shared.workflow.action.HideLoadingIndicatorWorkflowAction
import com.zaltavik.shared.workflow.action.IsGPSTrackerRunningWorkflowAction
import com.zaltavik.shared.workflow.action.MakePhoneCallWorkflowAction
import com.zaltavik.shared.workflow.action.NavigateWorkflowAction
import com.zaltavik.shared.workflow.action.NetworkConnectionTestWorkflowAction
import com.zaltavik.shared.workflow.action.QueryEvoualaDatasourceWorkflowAction
import com.zaltavik.shared.workflow.action.SendSMSWorkflowAction
import com.zaltavik.shared.workflow.action.SetGPSTrackerStateWorkflowAction
import com.zaltavik.shared.workflow.action.SetIconButtonWorkflowAction
import com.zaltavik.shared.workflow.action.ShareTextMessageWorkflowAction
import com.zaltavik.shared.workflow.action.ShowAlertWorkflowAction
import com.zaltavik.shared.workflow.action.ShowLoadingIndicatorWorkflowAction
import com.zaltavik.shared.workflow.action.SingleChoiceWorkflowAction
import com.zaltavik.shared.workflow.action.StartStopGPSTrackerWorkflowAction
import com.zaltavik.shared.workflow.action.ToggleGPSTrackerStateWorkflowAction

import java.util.ArrayList
import java.util.Locale

/**
 * Each convert call is independent except for the three context ids, which persist between calls
 * until setupContext overwrites them. Parameters are read through the BaseConverter helpers, which
 * take the nullable params map plus a default, so every branch tolerates a step with no "params"
 * key.
 */
class WorkflowActionConverter(private val navigationManager: NavigationManager,
                              private val interAppManager: InterAppManager,
                              private val accessCodeManager: AccessCodeManager,
                              private val shareInformationManager: ShareInformationManager,
                              private val resourceManager: ResourceManager,
                              private val alertManager: AlertManager,
                              private val mapObjectService: MapObjectService,
                              private val authenticationManager: AuthenticationManager,
                              private val gpsManager: GPSManager,
                              private val networkManager: NetworkManager,
                              private val environment: Environment,
                              private val appConfig: ApplicationConfiguration,
                              private val gpsTracker: GPSTracker,
                              private val bitmapFactory: GenericBitmapFactory,
                              private val evoualaRestAPIService: EvoualaRestAPIService,
                              private val tokenResolverImpl: TokenResolverImpl) : BaseConverter<WorkflowAction>() {

    /**
     * Context for the addMapObject branch only; all three stay null until setupContext runs, and a
     * converter reused for another map keeps the old values until setupContext is called again.
     */
    private var publisherId: String? = null
    private var bundleId: String? = null
    private var mapId: String? = null

    /**
     * Overwrites all three ids together; nulls are accepted here, but a later addMapObject
     * conversion then fails with a NullPointerException at its !! assertions.
     */
    fun setupContext(publisherId: String?, bundleId: String?, mapId: String?) {
        this.publisherId = publisherId
        this.bundleId = bundleId
        this.mapId = mapId
    }

    /**
     * Both "type" and "id" must be present, or the step is dropped as null before any params are
     * read; the params map itself may be absent and is passed on as null.
     */
    override fun convert(jsonObject: JSONMap): WorkflowAction? {
        val type = getString(jsonObject, FIELD_TYPE, null)
        val id = getString(jsonObject, FIELD_ID, null)
        return if (type != null && id != null) {
            createAction(type, id, jsonObject.getMap(FIELD_PARAMS))
        } else null
    }

    /**
     * Only JSON-to-action is supported; converting an action back to JSON always throws
     * UnsupportedOperationException.
     */
    override fun convert(data: WorkflowAction): JSONMap = throw UnsupportedOperationException()

    /**
     * Compares the type against the TYPE_ constants with case-sensitive string equality and takes
     * the first matching branch, so "Navigate" or "NAVIGATE" falls through to null.
     */
    private fun createAction(type: String, id: String, params: JSONMap?): WorkflowAction? {
        return when {
            TYPE_NAVIGATE == type -> {
                // The token resolver here comes from the Engine singleton at conversion time
                // rather than from the constructor's tokenResolverImpl, which the GPS tracker and
                // datasource branches use.
                NavigateWorkflowAction(id, navigationManager, getString(params, PARAM_URL, null), Engine.instance().tokenResolverImpl)
            }
            TYPE_MAKE_PHONE_CALL == type -> {
                MakePhoneCallWorkflowAction(id, interAppManager, getString(params, PARAM_PHONE_NUMBER, null))
            }
            TYPE_ASK_FOR_PERMISSION == type -> {
                var permissionType: AskForPermissionWorkflowAction.PermissionType? = null
                // The permission name is matched case-insensitively: uppercasing with Locale.ROOT
                // avoids locale-dependent case mapping, so "camera" becomes "CAMERA" and matches
                // only if the enum has that constant.
                val typeString = getString(params, PARAM_TYPE, null)
                if (typeString != null) {
                    try {
                        // valueOf throws for a name that matches no constant; the exception is
                        // swallowed, leaving permissionType null.
                        permissionType = AskForPermissionWorkflowAction.PermissionType.valueOf(typeString.uppercase(Locale.ROOT))
                    } catch (ignored: Exception) {
                        // no-op
                    }
                }

                // Unlike most branches, which construct the action with null fields, a missing or
                // unmatched permission type discards the whole action and returns null.
                if (permissionType != null) {
                    AskForPermissionWorkflowAction(id, permissionType)
                } else null
            }
            TYPE_FAIL == type -> {
                FailWorkflowAction(id, getStringMultiValue(params, PARAM_MESSAGE, null))
            }
            TYPE_SEND_SMS == type -> {
                SendSMSWorkflowAction(id, interAppManager, getString(params, PARAM_PHONE_NUMBER, null), getString(params, PARAM_MESSAGE, null))
            }
            TYPE_ADD_ACCESS_CODE == type -> {
                // Missing startTime and activeDurationInSeconds both default to 0, and a missing
                // privateCode defaults to false.
                AddAccessCodeWorkflowAction(id,
                        accessCodeManager,
                        getString(params, PARAM_ACCESS_CODE, null),
                        getLong(params, PARAM_START_TIME, 0),
                        getLong(params, PARAM_ACTIVE_DURATION_IN_SECONDS, 0),
                        getBoolean(params, PARAM_PRIVATE_CODE, false))
            }
            TYPE_SINGLECHOICE == type -> {
                val title = getStringMultiValue(params, PARAM_TITLE, null)
                val message = getStringMultiValue(params, PARAM_MESSAGE, null)
                // The options list is never null; it stays empty when "options" is absent, so the
                // action always receives a list.
                val options: MutableList<SingleChoiceWorkflowAction.Option> = ArrayList()
                val optionsJSONArray = getList(params, PARAM_OPTIONS, null)
                if (optionsJSONArray != null) {
                    val size = optionsJSONArray.size()
                    // Options are added in array order, and an entry lacking displayValue or value
                    // is still added, with null in the missing field.
                    for (i in 0 until size) {
                        val option = optionsJSONArray.getMap(i)
                        val displayValue = getStringMultiValue(option, PARAM_DISPLAY_VALUE, null)
                        val value = getString(option, PARAM_VALUE, null)
                        options.add(SingleChoiceWorkflowAction.Option(displayValue, value))
                    }
                }

                SingleChoiceWorkflowAction(id, navigationManager, title, message, options)
            }
            TYPE_SHARE_TEXT_MESSAGE == type -> {
                ShareTextMessageWorkflowAction(
                        id,
                        shareInformationManager,
                        resourceManager,
                        getStringMultiValue(params, PARAM_MESSAGE, null)
                )
            }
            TYPE_SHOW_ALERT == type -> {
                // The alert type defaults to the name of OK_BUTTON; the !! only asserts the
                // helper's result, which a non-null default should fill.
                val typeStr = getString(params, PARAM_TYPE, ShowAlertWorkflowAction.Type.OK_BUTTON.toString())!!

                // The type string is uppercased with Locale.ROOT, so "ok_button" matches; a name
                // with no matching constant makes valueOf throw IllegalArgumentException, which is
                // not caught and escapes convert.
                ShowAlertWorkflowAction(id,
                        alertManager,
                        resourceManager,
                        getStringMultiValue(params, PARAM_TITLE, null),
                        getStringMultiValue(params, PARAM_MESSAGE, null),
                        ShowAlertWorkflowAction.Type.valueOf(typeStr.uppercase(Locale.ROOT))
                )
            }
            TYPE_ADD_MAP_OBJECT == type -> {
                val defaultUseCurrentLocation = true
                val customLocation = getLocation(params, PARAM_CUSTOM_LOCATION, null)
                // An explicit useCurrentLocation always wins; otherwise it defaults to false when
                // a custom location is given and true when not. Examples: {customLocation: X}
                // gives false, {} gives true, {customLocation: X, useCurrentLocation: true} gives
                // true.
                val useCurrentLocation =
                        getBoolean(
                                params,
                                PARAM_USE_CURRENT_LOCATION,
                                when { customLocation != null -> false; else -> defaultUseCurrentLocation}
                        )

                val editMapObject = getBoolean(params, PARAM_EDIT_MAP_OBJECT, false)
                val saveBeforeEditing = getBoolean(params, PARAM_SAVE_BEFORE_EDITING, false)
                // The POI type defaults to NORMAL and is matched case-insensitively; an unknown
                // name throws from valueOf.
                val poiTypeStr = getString(params, PARAM_POI_TYPE, MapObject.POIType.NORMAL.toString())!!

                // This is the only branch that needs the context ids, and each !! throws if
                // setupContext was not called with non-null values. The location flag is read
                // again with the already-resolved value as its default, which yields the same
                // result as useCurrentLocation.
                AddMapObjectWorkflowAction(id,
                        mapObjectService,
                        authenticationManager,
                        gpsManager,
                        navigationManager,
                        appConfig,
                        publisherId!!,
                        bundleId!!,
                        mapId!!,
                        MapObject.POIType.valueOf(poiTypeStr.uppercase(Locale.ROOT)),
                        getBoolean(params, PARAM_USE_CURRENT_LOCATION, useCurrentLocation),
                        customLocation,
                        saveBeforeEditing,
                        editMapObject,
                        alertManager,
                        resourceManager)
            }
            TYPE_NETWORK_CONNECTION_TEST == type -> {
                NetworkConnectionTestWorkflowAction(id)
            }
            TYPE_SHOW_LOADING_INDICATOR == type -> {
                ShowLoadingIndicatorWorkflowAction(id, alertManager)
            }
            TYPE_HIDE_LOADING_INDICATOR == type -> {
                HideLoadingIndicatorWorkflowAction(id, alertManager)
            }
            TYPE_TOGGLE_GPS_TRACKER_STATE == type -> {
                // valueOn and valueOff are passed as raw JSON values of any type, or null when
                // absent. onByDefault defaults to false and enable defaults to true.
                ToggleGPSTrackerStateWorkflowAction(id,
                        gpsTracker,
                        getString(params, PARAM_FIELD_ID, null),
                        params?.get(PARAM_VALUE_ON),
                        params?.get(PARAM_VALUE_OFF),
                        getBoolean(params, PARAM_ON_BY_DEFAULT, false),
                        getBoolean(params, PARAM_ENABLE, true)
                )
            }
            TYPE_SET_GPS_TRACKER_STATE == type -> {
                // The valueAction is passed unconverted together with the injected token resolver,
                // leaving its interpretation to the action.
                SetGPSTrackerStateWorkflowAction(id,
                        gpsTracker,
                        tokenResolverImpl,
                        getString(params, PARAM_FIELD_ID, null),
                        params?.get(PARAM_VALUE_ACTION)
                )
            }
            TYPE_GET_GPS_TRACKER_STATE == type -> {
                GetGPSTrackerStateWorkflowAction(id, gpsTracker, getString(params, PARAM_FIELD_ID, null))
            }
            TYPE_SET_ICON_BUTTON == type -> {
                // prepareForOfflineUsage runs during conversion, before the action is returned, so
                // its work happens when the workflow is parsed, even if the action never runs.
                SetIconButtonWorkflowAction(id, getString(params, PARAM_ICON_URL, null), bitmapFactory)
                        .also {
                            it.prepareForOfflineUsage()
                        }
            }
            TYPE_QUERY_EVOUALA_DATASOURCE == type -> {
                // The operator defaults to EQUAL but, unlike the alert and POI types, is not
                // uppercased, so it must match the constant name exactly; any other spelling makes
                // valueOf throw.
                val operatorStr = getString(params, PARAM_OPERATOR, EvoualaRestAPIService.QueryFilterOperator.EQUAL.toString())!!

                // A missing evoualaDatasourceId is passed as 0, and the filter value is passed as
                // a raw JSON value.
                QueryEvoualaDatasourceWorkflowAction(id,
                        evoualaRestAPIService,
                        tokenResolverImpl,
                        getInt(params, PARAM_EVOUALA_DATASOURCE_ID, 0),
                        getString(params, PARAM_FIELD_ID, null),
                        EvoualaRestAPIService.QueryFilterOperator.valueOf(operatorStr),
                        params?.get(PARAM_VALUE)
                )
            }
            TYPE_GET_FROM_JSON == type -> {
                // Only a value that is a JSON instance is kept; a plain string, number or boolean
                // under "value" is replaced by null.
                val value = params?.get(PARAM_VALUE)
                GetFromJSONWorkflowAction(id,
                        getString(params, PARAM_PATH_TO_VALUE, null),
                        if(value is JSON) {
                            value
                        } else null
                )
            }
            TYPE_START_STOP_GPS_TRACKER == type -> {
                // Both force flags default to false. The register device mode defaults to
                // AUTO_REGISTER and, like the operator, must match a constant name exactly or
                // valueOf throws.
                StartStopGPSTrackerWorkflowAction(id,
                        gpsTracker,
                        getBoolean(params, PARAM_FORCE_START, false),
                        getBoolean(params, PARAM_FORCE_STOP, false),
                        StartStopGPSTrackerWorkflowAction.RegisterDeviceMode.valueOf(getString(params, PARAM_REGISTER_DEVICE_MODE, StartStopGPSTrackerWorkflowAction.RegisterDeviceMode.AUTO_REGISTER.toString())!!),
                        navigationManager,
                        alertManager)
            }
            TYPE_IS_GPS_TRACKER_RUNNING == type -> {
                IsGPSTrackerRunningWorkflowAction(id,
                        gpsTracker)
            }
            else -> {
                // An unrecognised type is treated the same as a missing one: no exception, just a
                // null action for the caller to handle.
                null
            }
        }
    }

    /**
     * FIELD_ keys are read from the step object itself, TYPE_ values are compared against its
     * "type" field, and PARAM_ keys are read from inside its "params" map.
     */
    companion object {

        const val FIELD_TYPE = "type"
        const val FIELD_ID = "id"
        const val FIELD_PARAMS = "params"

        const val TYPE_NAVIGATE = "navigate"
        const val TYPE_MAKE_PHONE_CALL = "makePhoneCall"
        const val TYPE_ASK_FOR_PERMISSION = "askForPermission"
        const val TYPE_FAIL = "fail"
        const val TYPE_SEND_SMS = "sendSMS"
        const val TYPE_ADD_ACCESS_CODE = "addAccessCode"
        const val TYPE_SINGLECHOICE = "singleChoice"
        const val TYPE_SHARE_TEXT_MESSAGE = "shareTextMessage"
        const val TYPE_SHOW_ALERT = "showAlert"
        const val TYPE_ADD_MAP_OBJECT = "addMapObject"
        const val TYPE_NETWORK_CONNECTION_TEST = "networkConnectionTest"
        const val TYPE_SHOW_LOADING_INDICATOR = "showLoadingIndicator"
        const val TYPE_HIDE_LOADING_INDICATOR = "hideLoadingIndicator"
        const val TYPE_TOGGLE_GPS_TRACKER_STATE = "toggleGPSTrackerState"
        const val TYPE_SET_GPS_TRACKER_STATE = "setGPSTrackerState"
        const val TYPE_GET_GPS_TRACKER_STATE = "getGPSTrackerState"
        const val TYPE_SET_ICON_BUTTON = "setIconButtonWorkflowAction"
        const val TYPE_SET_BACKGROUND_COLOR_BUTTON = "setBackgroundColorButton"
        const val TYPE_QUERY_EVOUALA_DATASOURCE = "queryEvoualaDatasource"
        const val TYPE_GET_FROM_JSON = "getFromJSON"
        const val TYPE_START_STOP_GPS_TRACKER = "startStopGPSTracker"
        const val TYPE_IS_GPS_TRACKER_RUNNING = "isGPSTrackerRunning"

        const val PARAM_URL = "url"
        const val PARAM_PHONE_NUMBER = "phoneNumber"
        const val PARAM_MESSAGE = "message"
        /**
         * Same string as FIELD_TYPE, but it is read from the params map, so the action's own type
         * and the permission or alert type never collide.
         */
        const val PARAM_TYPE = "type"
        const val PARAM_ACCESS_CODE = "accessCode"
        const val PARAM_START_TIME = "startTime"
        const val PARAM_ACTIVE_DURATION_IN_SECONDS = "activeDurationInSeconds"
        const val PARAM_PRIVATE_CODE = "privateCode"
        const val PARAM_TITLE = "title"
        const val PARAM_OPTIONS = "options"
        const val PARAM_DISPLAY_VALUE = "displayValue"
        /**
         * Shared key: it is read from each single-choice option and from the params of the
         * queryEvoualaDatasource and getFromJSON steps.
         */
        const val PARAM_VALUE = "value"
        const val PARAM_USE_CURRENT_LOCATION = "useCurrentLocation"
        const val PARAM_CUSTOM_LOCATION = "customLocation"
        const val PARAM_SAVE_BEFORE_EDITING = "saveBeforeEditing"
        const val PARAM_EDIT_MAP_OBJECT = "editMapObject"
        const val PARAM_POI_TYPE = "poiType"
        /**
         * Shared by the toggle, set and get GPS tracker state steps and the datasource query, each
         * reading it from its own params map.
         */
        const val PARAM_FIELD_ID = "fieldId"
        const val PARAM_VALUE_ON = "valueOn"
        const val PARAM_VALUE_OFF = "valueOff"
        const val PARAM_ON_BY_DEFAULT = "onByDefault"
        const val PARAM_VALUE_ACTION = "valueAction"
        const val PARAM_ICON_URL = "iconUrl"
        const val PARAM_EVOUALA_DATASOURCE_ID = "evoualaDatasourceId"
        const val PARAM_OPERATOR = "operator"
        const val PARAM_ENABLE = "enable"
        const val PARAM_PATH_TO_VALUE = "pathToValue"
        const val PARAM_FORCE_START = "forceStart"
        const val PARAM_FORCE_STOP = "forceStop"
        const val PARAM_REGISTER_DEVICE_MODE = "registerDeviceMode"
    }
}
