/*
 * Runs AsyncManagerTask objects through an injected AsyncSystem, either one at a time with
 * executeOnce or as a batch with executeInParallel, and watches blocking AsyncManagerSyncTask work
 * for timeouts. A batch posts onPreExecute to the main thread, swaps each task's callback for a
 * shared completion check, dispatches every task, then starts timeout watches. onPostExecute fires
 * once after every task reports completed. A timed-out sync task is marked completed, so it counts
 * toward the end of its batch.
 */
package com.raldelio.ondagocommon.async;

import com.raldelio.ondagocommon.utils.TimeoutTrigger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AsyncManager {
    /**
     * Any value of 0 or less, this -1 included, skips timeout tracking in executeOnce and
     * executeInParallel.
     */
    public static int CANNOT_TIMEOUT = -1;
    /**
     * Private and never assigned in this class, so it holds 0; overloads that pass it therefore
     * start no timeout watch, since tracking needs a value above 0.
     */
    private static int DEFAULT_TIMEOUT_DURATION_IN_MS;

    public enum Priority {
        NORMAL, LOW
    }

    public enum ThreadPool {
        NORMAL, PARALLEL
    }

    private AsyncSystem asyncSystem;

    public AsyncManager(AsyncSystem asyncSystem) {
        this.asyncSystem = asyncSystem;
    }

    public void executeOnMainThread(Runnable runnable) {
        asyncSystem.executeOnMainThread(runnable);
    }

    public AsyncManagerTask executeOnce(AsyncManagerTask asyncTask) {
        return executeOnce(asyncTask, DEFAULT_TIMEOUT_DURATION_IN_MS, Priority.NORMAL);
    }

    public AsyncManagerTask executeOnce(AsyncManagerTask asyncTask, int timeoutDurationInMs, Priority priority) {
        return executeOnce(asyncTask, timeoutDurationInMs, priority, ThreadPool.NORMAL);
    }

    public AsyncManagerTask executeOnce(AsyncManagerTask asyncTask, int timeoutDurationInMs, Priority priority, ThreadPool threadPool) {
        asyncSystem.execute(asyncTask, priority, threadPool);

        // watch blocking tasks for a timeout
        if (timeoutDurationInMs > 0 && asyncTask instanceof AsyncManagerSyncTask) {
            // Started after asyncSystem.execute, so the clock begins once the task has been handed
            // over; non-blocking AsyncManagerTask instances are never watched.
            trackTaskTimeout((AsyncManagerSyncTask) asyncTask, timeoutDurationInMs);
        }

        return asyncTask;
    }

    public void executeInParallel(BatchCallback callback, AsyncManagerTask... tasks) {
        executeInParallel(DEFAULT_TIMEOUT_DURATION_IN_MS, callback, tasks);
    }

    public void executeInParallel(int timeoutDurationInMs, BatchCallback callback, AsyncManagerTask... tasks) {
        List<AsyncManagerTask> tasksArray = new ArrayList<AsyncManagerTask>();
        for (AsyncManagerTask task : tasks) {
            tasksArray.add(task);
        }

        executeInParallel(timeoutDurationInMs, callback, tasksArray);
    }

    public <T extends AsyncManagerTask> void executeInParallel(BatchCallback callback, final List<T> tasks) {
        executeInParallel(DEFAULT_TIMEOUT_DURATION_IN_MS, callback, tasks);
    }

    public <T extends AsyncManagerTask> void executeInParallel(int timeoutDurationInMs, BatchCallback callback, final List<T> tasks) {
        // notify start
        if (callback != null) {
            asyncSystem.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPreExecute();
                }
            });
        }

        // notify end once every task is completed
        AsyncManagerTask.AsyncManagerTaskCallback c = new AsyncManagerTask.AsyncManagerTaskCallback() {
            // Together with synchronized, keeps onPostExecute from being posted twice when two
            // tasks finish at once or a task reports completion more than once, which
            // setCompleted(boolean, Object) allows.
            private boolean alreadyCalled = false;

            @Override
            public synchronized void handleTaskTerminated(AsyncManagerTask task, Object e) {
                // A completion that arrives before later tasks are dispatched just returns here,
                // because those tasks are not yet completed.
                for (AsyncManagerTask tt : tasks) {
                    if (!tt.isCompleted()) {
                        return;
                    }
                }

                if (!alreadyCalled && callback != null) {
                    alreadyCalled = true;
                    asyncSystem.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute();
                        }
                    });
                }
            }
        };

        if (tasks != null && !tasks.isEmpty()) {
            // dispatch sub tasks to normal thread pool
            for (T t : tasks) {
                // Overwrites any callback the task already had, so this batch check is its only
                // listener; every task goes to the NORMAL pool at NORMAL priority.
                t.setCallback(c);
                asyncSystem.execute(t, Priority.NORMAL, ThreadPool.NORMAL);
            }

            for (T t : tasks) {
                // watch blocking tasks for a timeout
                if (t instanceof AsyncManagerSyncTask && timeoutDurationInMs > 0) {
                    trackTaskTimeout((AsyncManagerSyncTask) t, timeoutDurationInMs);
                }
            }
        } else if (callback != null) {
            // With a null or empty list this runs directly on the calling thread, not through
            // executeOnMainThread like onPreExecute above.
            callback.onPostExecute();
        }
    }

    private void trackTaskTimeout(final AsyncManagerSyncTask syncTask, int timeoutDurationInMs) {
        new TimeoutTrigger(this).start(timeoutDurationInMs, new TimeoutTrigger.TimeoutTriggerCallback() {
            @Override
            public boolean isTriggerStillValid() {
                return !syncTask.isCompleted();
            }

            @Override
            public void handleTimedOut() {
                // Rechecked because the task may complete between the trigger firing and this
                // call; setTimedOut also marks the task completed, which fires its callback.
                if (!syncTask.isCompleted()) {
                    System.out.println("----- AsyncManager WARNING!!! ----- Sync task has timed out");
                    syncTask.setTimedOut(true);
                }
            }
        });
    }

    public interface BatchCallback {
        void onPreExecute();
        void onPostExecute();
    }
}
