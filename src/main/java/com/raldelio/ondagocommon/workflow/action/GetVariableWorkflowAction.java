/*
 * Looks up a workflow input variable by id and returns its value as the step output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class GetVariableWorkflowAction extends WorkflowAction {

    private final String variableId;

    public GetVariableWorkflowAction(String id, String variableId) {
        super(id);
        this.variableId = variableId;
    }

    public String getVariableId() {
        return variableId;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        Object value = null;
        // A null input map, a null id or an absent key all produce null.
        if(inputMap != null && this.variableId != null) {
            value = inputMap.get(this.variableId);
        }
        // The callback is used without a null check here.
        callback.handleCompleted(value);
    }
}
