/*
 * Reads one value out of JSON with a dot-path expression. JSON output from the previous step is
 * preferred over the JSON configured on the action. The step completes with the value found, or
 * with null when there is no path or no JSON.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.utils.DotAnnotationUtils;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class GetFromJSONWorkflowAction extends WorkflowAction {

    /**
     * Path handed to DotAnnotationUtils. A null path makes the step complete with null without
     * reading anything.
     */
    private final String dotAnnotation;
    private final JSON optionalJSON; // May be null, in which case the JSON must have been set as callback result or as the previousStepOutput

    public GetFromJSONWorkflowAction(String id, String dotAnnotation, JSON optionalJSON) {
        super(id);
        this.dotAnnotation = dotAnnotation;
        this.optionalJSON = optionalJSON;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        if(this.dotAnnotation != null) {
            JSON jsonObject = null;
            // Any non-JSON previous output, including null, falls back to the configured JSON, so
            // a preceding JSON-producing step overrides the configured document.
            if(previousStepOutput instanceof JSON) {
                jsonObject = (JSON)previousStepOutput;
            } else {
                jsonObject = this.optionalJSON;
                if(jsonObject == null) {
                    jsonObject = null;
                }
            }
            Object valueObject = null;
            // When neither source yields JSON, the step completes with null rather than failing.
            if(jsonObject != null) {
                valueObject = DotAnnotationUtils.getValueFromJSON(this.dotAnnotation, jsonObject);
            }
            if(callback != null) {
                callback.handleCompleted(valueObject);
            }
        } else {
            if(callback != null) {
                callback.handleCompleted(null);
            }
        }
    }
}
