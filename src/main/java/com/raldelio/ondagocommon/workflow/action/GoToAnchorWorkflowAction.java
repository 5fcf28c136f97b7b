/*
 * Produces a jump command to a named anchor as the step output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class GoToAnchorWorkflowAction extends WorkflowAction {

    private final String anchor;

    public GoToAnchorWorkflowAction(String id, String anchor) {
        super(id);
        this.anchor = anchor;
    }

    public String getAnchor() {
        return anchor;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The jump is expressed only as the returned value; this method does not move the workflow
        // itself. Without an anchor the output is null.
        Object step = this.anchor != null ? new Workflow.GotoWorkflowCommand(this.anchor) : null;
        callback.handleCompleted(step);
    }
}
