/*
 * Switches a feature on or off by posting an event that carries the feature id and flag on the
 * event bus, then completes with no output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.event.EnableDisableFeatureEvent;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class EnableDisableFeatureWorkflowAction extends WorkflowAction {

    private final String featureId;
    private final boolean enabled;
    private final EventBus eventBus;

    public EnableDisableFeatureWorkflowAction(String workflowActionId, String featureId, boolean enabled, EventBus eventBus) {
        super(workflowActionId);
        this.featureId = featureId;
        this.enabled = enabled;
        this.eventBus = eventBus;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // Completion follows the post call directly; nothing reported by subscribers reaches the
        // workflow.
        this.eventBus.post(new EnableDisableFeatureEvent(this.featureId, this.enabled));
        // The callback is used without a null check, unlike in several sibling actions.
        callback.handleCompleted(null);
    }
}
