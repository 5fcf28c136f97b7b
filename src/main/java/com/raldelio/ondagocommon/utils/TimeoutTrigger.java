package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;

/**
 * Polls on a low-priority parallel task and calls handleTimedOut once the delay passes, unless
 * stop() is called or the callback reports invalid first.
 */
@Deprecated
public class TimeoutTrigger {

    public interface TimeoutTriggerCallback {
        boolean isTriggerStillValid();
        void handleTimedOut();
    }


    private final AsyncManager asyncManager;

    private boolean timedOut = false;

    private boolean stopped = false;

    private AsyncManagerSyncTask currentTask;

    public TimeoutTrigger(AsyncManager asyncManager) {
        this.asyncManager = asyncManager;
    }

    /**
     * Reset timeout
     */
    public void reset() {
        // Does not clear stopped or end a running task, so after stop() a restarted trigger never
        // calls handleTimedOut.
        timedOut = false;
        currentTask = null;
    }

    /**
     * Start the trigger
     * @param timeoutDelayInMS delay in ms before the trigger times out
     * @param callback callback called after the timeout
     */
    public void start(long timeoutDelayInMS, TimeoutTriggerCallback callback) {
        final long startTime = System.currentTimeMillis();

        currentTask = new AsyncManagerSyncTask() {

            @Override
            protected void doExecute() {
                // Busy-waits without sleeping. timedOut is set only while the task is not
                // completed; the loop ends on timeout, completion or an invalid callback.
                while (!timedOut && !isCompleted()) {
                    if (callback != null && !callback.isTriggerStillValid()) {
                        // no longer valid
                        break;
                    }
                    if ((System.currentTimeMillis() - startTime) > timeoutDelayInMS) {
                        timedOut = !isCompleted();
                    }
                }
                terminate();

            }

            @Override
            public void postExecute() {
                super.postExecute();
                currentTask = null;
                // Validity is checked again here, since it can change between the loop exit and
                // this call.
                if (timedOut &&
                        callback != null &&
                        callback.isTriggerStillValid()) {
                    if (!stopped) {
                        callback.handleTimedOut();
                    }
                }
            }
        };

        asyncManager.executeOnce(currentTask, AsyncManager.CANNOT_TIMEOUT, AsyncManager.Priority.LOW, AsyncManager.ThreadPool.PARALLEL);
    }

    /**
     * Stop the trigger from waiting for the timeout and force it to stop
     * the callback won't be called
     */
    public void stop() {
        stopped = true;
        if (currentTask != null) {
            currentTask.terminate();
            currentTask = null;
        }
    }

    /**
     * Whether this trigger has timed out
     * @return true if timeout has been reached
     */
    public boolean hasTimedOut() {
        return timedOut;
    }

}
