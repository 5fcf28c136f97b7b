/*
 * Navigates to a fixed URL through the navigation manager, then completes with no output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class NavigateWorkflowAction extends WorkflowAction {

    private final NavigationManager navigationManager;
    private final String url;

    public NavigateWorkflowAction(String id, NavigationManager navigationManager, String url) {
        super(id);
        this.navigationManager = navigationManager;
        this.url = url;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // Navigation is requested before completion is reported, so the next step runs after
        // navigation has started. The callback is used without a null check.
        this.navigationManager.navigateToURL(this.url, false);
        callback.handleCompleted(null);
    }
}
