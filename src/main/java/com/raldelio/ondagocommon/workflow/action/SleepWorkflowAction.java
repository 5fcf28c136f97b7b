/*
 * Waits a fixed number of milliseconds off the calling thread, then completes the step on the main
 * thread with a null result.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

/**
 * Workflow action to wait a given duration in MS.
 */
public class SleepWorkflowAction extends WorkflowAction {

    private final AsyncManager asyncManager;
    private final long durationInMS;

    public SleepWorkflowAction(String name, AsyncManager asyncManager, long durationInMS) {
        super(name);

        this.asyncManager = asyncManager;
        this.durationInMS = durationInMS;
    }

    public long getDurationInMS() {
        return durationInMS;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // The sleep runs inside a one-off AsyncManager task, so the thread that calls execute is
        // not blocked.
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                try {
                    // wait a bit
                    Thread.sleep(durationInMS);
                } catch (InterruptedException e) {
                    // interrupted: complete anyway
                } finally {
                    // Because this is in finally, completion is posted back to the main thread
                    // whether the sleep ends normally or is interrupted; a zero duration completes
                    // almost at once.
                    asyncManager.executeOnMainThread(() -> callback.handleCompleted(null));
                }
            }
        });
    }
}
