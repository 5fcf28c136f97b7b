/*
 * Loads a workflow definition stored as a Firestore document and converts it into a Workflow
 * object. The constructor passes five dependencies to BaseOndagoAPIService and most of them,
 * together with the remaining ones, to a single V2WorkflowConverter kept for the life of the
 * service. loadWorkflow reads the document at /publishers/{publisherId}/workflows/{workflowId}
 * through the inherited getDocumentFromFirestore and reports either the converted result or the
 * read error to the caller's callback.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.OSSystem;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2WorkflowConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.Workflow;

public class WorkflowService extends BaseOndagoAPIService {
    /**
     * Created once in the constructor and reused for every loadWorkflow call.
     */
    private V2WorkflowConverter workflowConverter;
    public WorkflowService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, NavigationManager navigationManager, InterAppManager interAppManager, AccessCodeManager accessCodeManager, ShareInformationManager shareInformationManager, ResourceManager resourceManager, AlertManager alertManager, MapObjectService mapObjectService, AuthenticationManager authenticationManager, GPSManager gpsManager, ApplicationConfiguration applicationConfiguration, DateFormatter dateFormatter, GPSTracker gpsTracker, GenericBitmapFactory bitmapFactory, EvoualaRestAPIService evoualaRestAPIService, TokenResolver tokenResolver, LocalGPSTracker localGPSTracker, OSSystem osSystem, EventBus bus) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        workflowConverter = new V2WorkflowConverter(navigationManager, interAppManager, accessCodeManager, shareInformationManager, resourceManager, alertManager, mapObjectService, authenticationManager, gpsManager, networkManager, environment, applicationConfiguration, dateFormatter, gpsTracker, bitmapFactory, evoualaRestAPIService, tokenResolver, localGPSTracker, osSystem, bus, asyncManager);
    }
    /**
     * publisherId and workflowId are concatenated into the path as given, without encoding.
     * callback may be null, in which case both the result and any error are dropped.
     */
    public void loadWorkflow(String publisherId, String workflowId, ReadCallback<Workflow> callback) {
        String path = "/publishers/" + publisherId + "/workflows/" + workflowId;
        getDocumentFromFirestore(path, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap document) {
                // Conversion happens inside the read callback, after the document has arrived, and
                // its result is passed on unchecked.
                Workflow workflow = workflowConverter.convert(document);
                if (callback != null) {
                    callback.handleSuccess(workflow);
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
