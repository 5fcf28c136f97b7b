package com.raldelio.ondagocommon.async;

import com.raldelio.ondagocommon.error.OndagoError;

/**
 * Use this for non-blocking asynchronous task
 */
@Deprecated
public abstract class AsyncManagerTask {
    /**
     * Volatile because completion is set and read from different threads.
     */
    private volatile boolean completed;
    private OndagoError error;
    private AsyncManagerTaskCallback callback;

    /**
     * Execute this on the MainThread if possible!
     */
    public void preExecute() {
    }

    /**
     * Executes on the Thread you specify by calling the AsyncManager functions
     */
    protected abstract void doExecute();
    /**
     * Completion is marked as soon as doExecute returns, so work it leaves running in the
     * background is not waited for.
     */
    public void execute() {
        doExecute();

        // auto-terminate task
        setCompleted(true);
    }

    /**
     * Execute this on the MainThread if possible!
     */
    public void postExecute() {
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed, OndagoError e) {
        // The error is stored even if the task is already completed, but the callback then does
        // not fire again; read it through getError.
        this.error = e;
        setCompleted(completed);
    }

    public void setCompleted(boolean completed) {
        // Once completed, further calls here are ignored, so the callback fires at most once along
        // this path.
        if (!this.completed) {
            // The cast picks the Object overload; a bare null would pick the OndagoError one and
            // recurse back here forever.
            setCompleted(completed, (Object) null);
        }
    }

    public void setCompleted(boolean completed, Object e) {
        // No guard here, so calling this overload directly can fire the callback again.
        this.completed = completed;

        if (completed && callback != null) {
            callback.handleTaskTerminated(this, e);
        }
    }

    public OndagoError getError() {
        return error;
    }

    public interface AsyncManagerTaskCallback {
        void handleTaskTerminated(AsyncManagerTask task, Object e);
    }

    public AsyncManagerTaskCallback getCallback() {
        return callback;
    }

    public void setCallback(AsyncManagerTaskCallback callback) {
        this.callback = callback;
    }
}
