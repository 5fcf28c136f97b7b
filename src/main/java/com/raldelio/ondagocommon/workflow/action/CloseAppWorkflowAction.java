/*
 * Asks the OS layer to close the app as one workflow step.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.OSSystem;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class CloseAppWorkflowAction extends WorkflowAction {

    private OSSystem osSystem;

    public CloseAppWorkflowAction(String id, OSSystem osSystem) {
        super(id);
        this.osSystem = osSystem;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The callback is never invoked, so this action produces no output or completion for any
        // following step.
        this.osSystem.closeApp();
    }
}
