package com.raldelio.ondagocommon.async;

/**
 * Use this for blocking asynchronous task
 */
@Deprecated
public abstract class AsyncManagerSyncTask extends AsyncManagerTask{
    private boolean timedOut = false;

    /**
     * Executes on the Thread you specify by calling the AsyncManager functions
     *
     * Important! This is blocking, which means the next task on the Thread won't be executed until this is completed!
     */
    @Override
    public void execute() {
        // Unlike the base class, completion is not set here; the task stays pending until
        // terminate() or a timeout.
        doExecute();
    }

    public void terminate() {
        setCompleted(true);
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        // Any call, even with false, also marks the task completed.
        this.timedOut = timedOut;

        // mark task as completed so that next one can be executed
        setCompleted(true);
    }
}
