/*
 * Completes immediately and hands the callback a new Workflow.StopWorkflowCommand as its result
 * instead of a data value; the callback must not be null here.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class StopWorkflowWorkflowAction extends WorkflowAction {

    public StopWorkflowWorkflowAction(String name) {
        super(name);
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        callback.handleCompleted(new Workflow.StopWorkflowCommand());
    }
}
