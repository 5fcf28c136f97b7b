/*
 * Hides the loading indicator through the alert manager, then completes with no output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class HideLoadingIndicatorWorkflowAction extends WorkflowAction {

    private final AlertManager alertManager;

    public HideLoadingIndicatorWorkflowAction(String id, AlertManager alertManager) {
        super(id);
        this.alertManager = alertManager;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The indicator is hidden before completion is reported, so the next step runs with it
        // already dismissed.
        this.alertManager.hideLoadingIndicator();
        callback.handleCompleted(null);
    }
}
