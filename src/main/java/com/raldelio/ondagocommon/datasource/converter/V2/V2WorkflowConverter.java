/*
 * Reads a workflow definition from JSON: an actions list, an initialization flow and an execution
 * flow, plus a restart flag, id, format version, mapped action id and icon URL. Actions go through
 * a V2WorkflowActionConverter that receives every platform service passed to the constructor. Both
 * flows go through one shared V2WorkflowItemConverter. Context set through setupContext reaches
 * only the action converter, and converting a Workflow back to JSON throws.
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
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.ondagocommon.workflow.WorkflowAction;
import com.raldelio.ondagocommon.workflow.WorkflowItem;

import java.util.List;

@Deprecated
public class V2WorkflowConverter extends BaseConverter<Workflow>
{
    public static final String FIELD_ID = "id";
    public static final String FIELD_FORMAT_VERSION = "formatVersion";
    public static final String FIELD_MAPPED_ACTION_ID = "mappedActionId";
    public static final String FIELD_ICON_URL = "icon";
    public static final String FIELD_ACTIONS = "actions";
    public static final String FIELD_INITIALIZATION_FLOW = "initializationFlow";
    public static final String FIELD_EXECUTION_FLOW = "executionFlow";
    public static final String FIELD_RESTART_ON_FAILURE = "restartOnFailure";

    /**
     * Built once in the constructor with all the services, and the only holder of the current
     * context.
     */
    private final V2WorkflowActionConverter actionConverter;
    /**
     * Needs no services or context, so one instance serves both flow lists.
     */
    private final V2WorkflowItemConverter workflowItemConverter;

    public V2WorkflowConverter(NavigationManager navigationManager,
                               InterAppManager interAppManager, AccessCodeManager accessCodeManager,
                               ShareInformationManager shareInformationManager,
                               ResourceManager resourceManager, AlertManager alertManager,
                               MapObjectService mapObjectService,
                               AuthenticationManager authenticationManager,
                               GPSManager gpsManager, NetworkManager networkManager,
                               Environment environment, ApplicationConfiguration applicationConfiguration,
                               DateFormatter dateFormatter, GPSTracker gpsTracker,
                               GenericBitmapFactory genericBitmapFactory,
                               EvoualaRestAPIService evoualaRestAPIService,
                               TokenResolver tokenResolver,
                               LocalGPSTracker localGPSTracker,
                               OSSystem osSystem, EventBus eventBus,
                               AsyncManager asyncManager)
    {
        actionConverter = new V2WorkflowActionConverter(navigationManager,interAppManager,
            accessCodeManager,shareInformationManager,resourceManager,alertManager,mapObjectService,
            authenticationManager,gpsManager,networkManager,environment,applicationConfiguration,
            dateFormatter,gpsTracker,genericBitmapFactory,evoualaRestAPIService,tokenResolver,
            localGPSTracker, osSystem, eventBus,asyncManager);

        workflowItemConverter = new V2WorkflowItemConverter();
    }

    /**
     * Forwards the current app, map and trackable object ids to the action converter that convert
     * later uses for the actions list; flow items get no context.
     */
    public void setupContext(String currentAppId, String currentMapId,
                             String currentTrackableObjectId)
    {
        actionConverter.setupContext(currentAppId,currentMapId,currentTrackableObjectId);
    }

    @Override
    public Workflow convert(JSONMap json)
    {
        // Missing lists default to empty lists, so each nested converter receives a list, and a
        // workflow with no actions or flows is still built.
        JSONList actionsJSON = getList(json,FIELD_ACTIONS,new SimpleJSONList());
        List<WorkflowAction> actions = actionConverter.convert(actionsJSON);

        JSONList initializationFlowJSON = getList(json,FIELD_INITIALIZATION_FLOW,new SimpleJSONList());
        List<WorkflowItem> initializationFlow = workflowItemConverter.convert(initializationFlowJSON);

        JSONList executionFlowJSON = getList(json,FIELD_EXECUTION_FLOW,new SimpleJSONList());
        List<WorkflowItem> executionFlow = workflowItemConverter.convert(executionFlowJSON);

        // restartOnFailure defaults to false. It is passed to the constructor together with the
        // three lists, before the remaining fields are set.
        boolean restartOnFailure = getBoolean(json,FIELD_RESTART_ON_FAILURE,false);

        Workflow workflow = new Workflow(actions,initializationFlow,executionFlow,restartOnFailure);
        workflow.setId(getString(json,FIELD_ID,null));
        // A missing format version reads as 0; the "mappedActionId" key is stored through
        // setMappedToActionId.
        workflow.setFormatVersion(getInt(json,FIELD_FORMAT_VERSION,0));
        workflow.setMappedToActionId(getString(json,FIELD_MAPPED_ACTION_ID,null));
        workflow.setIconUrl(getString(json,FIELD_ICON_URL,null));

        return workflow;
    }

    @Override
    public JSONMap convert(Workflow workflow)
    {
        // Writing is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
