package com.raldelio.ondagocommon.workflow;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.Map;

/**
 * One step of a {@link Workflow}. The workflow executes its actions by id and passes the result of
 * each action to the next one.
 */
public abstract class WorkflowAction {

    /**
     * Receives the outcome of {@link #execute(Map, Object, WorkflowActionCallback)}.
     */
    public interface WorkflowActionCallback {

        /**
         * @param result the result of the action, given to the next action and stored in the context under the action id
         */
        void handleCompleted(Object result);

        void handleFailure(OndagoError error);
    }

    private final String id;

    public WorkflowAction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Runs the action.
     * @param context the values shared by the actions of the workflow, by action id
     * @param previousWorkflowActionResult the result of the action executed before this one
     * @param callback to call once the action is completed or failed
     */
    public abstract void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback);

    /**
     * Loads beforehand what the action needs to execute without network. Nothing by default.
     */
    public void prepareForOfflineUsage() {
    }
}
