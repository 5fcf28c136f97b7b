/*
 * Saves a single JSON record to a configured datasource and passes that record on as the action's
 * result. The record is the previous action's result when it is a JSONMap, otherwise the
 * configured default. When neither exists, the service is not called. On a failed save the action
 * either reports the error or, with ignoreSaveError, completes as if the save had worked.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaveJSONEvoualaDatasourceWorkflowAction extends WorkflowAction {

    private final EvoualaRestAPIService evoualaRestAPIService;
    private final Integer evoualaDatasourceId;
    private final String evoualaServer;
    private final Boolean saveToOfflineStorage;
    private final Boolean asyncSaveToOfflineStorage;
    private final JSONMap defaultValue;
    /**
     * When true, a failed save still completes the action with the record, so the workflow goes on
     * past save errors.
     */
    private final boolean ignoreSaveError;

    public SaveJSONEvoualaDatasourceWorkflowAction(String name, EvoualaRestAPIService evoualaRestAPIService,
                                                   Integer evoualaDatasourceId, String evoualaServer,
                                                   Boolean saveToOfflineStorage, Boolean asyncSaveToOfflineStorage,
                                                   JSONMap defaultValue, boolean ignoreSaveError) {
        super(name);

        this.evoualaRestAPIService = evoualaRestAPIService;
        this.evoualaDatasourceId = evoualaDatasourceId;
        this.evoualaServer = evoualaServer;
        this.saveToOfflineStorage = saveToOfflineStorage;
        this.asyncSaveToOfflineStorage = asyncSaveToOfflineStorage;
        this.defaultValue = defaultValue;
        this.ignoreSaveError = ignoreSaveError;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {
        JSONMap json = null;
        final List<JSONMap> recordsToSave = new ArrayList<JSONMap>();

        // A JSONMap from the previous action takes precedence. The default map is used only when
        // the previous result is null or of another type.
        if (previousResult instanceof JSONMap) {
            json = (JSONMap) previousResult;
            recordsToSave.add(json);
        } else if (this.defaultValue != null) {
            json = this.defaultValue;
            recordsToSave.add(json);
        }

        if (!recordsToSave.isEmpty()) {
            // json is reassigned above, so it is copied into a final local that the anonymous
            // callback can capture.
            final JSONMap finalJson = json;
            this.evoualaRestAPIService.saveToDatasource(this.evoualaServer, this.evoualaDatasourceId,
                    null, recordsToSave, null, this.saveToOfflineStorage,
                    this.asyncSaveToOfflineStorage, false, false, new EvoualaRestAPIService.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            if (callback != null) {
                                // On success the saved map becomes this action's result, so the
                                // next action receives the same record.
                                callback.handleCompleted(finalJson);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (callback != null) {
                                // With ignoreSaveError the unsaved map is reported as a normal
                                // result and the error is dropped; otherwise the error is passed
                                // on through handleFailure.
                                if (ignoreSaveError)
                                    callback.handleCompleted(finalJson);
                                else
                                    callback.handleFailure(error);
                            }
                        }
                    });
        } else if (callback != null) {
            // This is reached only when both sources were missing, so json is null here.
            callback.handleCompleted(json);
        }
    }
}
