/*
 * Wraps a Workflow so it can run as a map action. Both initialize and execute build a context map
 * holding the button control under the key "button" and pass it, with a forwarding callback, to
 * the matching workflow method. The callback turns workflow completion into a success with a null
 * value and passes failures through unchanged, and stop goes straight to the workflow.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.workflow.Workflow;

import java.util.HashMap;
import java.util.Map;

public class ExecuteWorkflowAction implements MapAction<Void> {

    /**
     * Identifier returned by getId; it is only stored and returned here.
     */
    private final String id;
    private final GenericBitmap icon;

    /**
     * The workflow that receives every initialize, execute and stop call made on this action.
     */
    private final Workflow workflow;

    public ExecuteWorkflowAction(String id, GenericBitmap icon, Workflow workflow) {
        this.id = id;
        this.icon = icon;
        this.workflow = workflow;
    }

    public String getId() {
        return id;
    }

    public GenericBitmap getIcon() {
        return icon;
    }

    @Override
    public void initialize(MapUI mapUI,
                           ButtonControl buttonControl,
                           MapActionCallback<Void> callback) {
        // Each call builds a new map, so nothing placed in the context during initialize can be
        // read through it during execute.
        Map<String, Object> context = new HashMap<>();
        context.put("button", buttonControl);
        workflow.initialize(context, forwardingTo(callback));
    }

    @Override
    public void execute(MapUI mapUI,
                        ButtonControl buttonControl,
                        MapAction.MapActionCallback<Void> callback) {
        Map<String, Object> context = new HashMap<>();
        context.put("button", buttonControl);
        // Completion and failure from workflow execution are forwarded to the callback, which
        // may be null.
        workflow.execute(context, forwardingTo(callback));
    }

    /**
     * Builds a new adapter on each call; the null checks let callers pass no callback, and
     * completion then has no effect at all.
     */
    private static Workflow.WorkflowCallback forwardingTo(final MapAction.MapActionCallback<Void> callback) {
        return new Workflow.WorkflowCallback() {
            @Override
            public void handleCompleted() {
                if(callback != null) {
                    // The action's result type is Void, so success always carries null.
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        };
    }

    @Override
    public void stop() {
        workflow.stop();
    }
}
