/*
 * Asks the AlertManager to show a loading indicator and completes immediately with null, so the
 * workflow moves on while the indicator stays up. This action does not hide the indicator.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class ShowLoadingIndicatorWorkflowAction extends WorkflowAction {

    private final AlertManager alertManager;

    public ShowLoadingIndicatorWorkflowAction(String name, AlertManager alertManager) {
        super(name);
        this.alertManager = alertManager;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        alertManager.showLoadingIndicator();
        callback.handleCompleted(null);
    }
}
