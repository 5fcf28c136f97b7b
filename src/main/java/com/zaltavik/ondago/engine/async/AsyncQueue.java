/*
 * Runs submitted runnables one at a time, in the order they were added, on a background pool
 * thread. addToQueue appends under the list's lock and starts a drain only when none is marked
 * running. The drain takes entries from the head until the list is empty, then clears the flag
 * under the same lock and restarts itself if entries arrived in the meantime. A single instance is
 * shared through sharedInstance.
 */
package com.zaltavik.ondago.engine.async;

import android.util.Log;

import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncQueue {

    private static AsyncQueue SINGLETON;

    /**
     * The synchronized list's own monitor is also the lock that guards the running flag, so adding
     * an entry and checking the flag happen as one step.
     */
    private List<Runnable> queuedRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

    private boolean running;

    public static AsyncQueue sharedInstance() {
        if (SINGLETON == null) {
            SINGLETON = new AsyncQueue();
        }
        return SINGLETON;
    }

    private AsyncQueue() {

    }

    public void addToQueue(Runnable runnable) {
        synchronized (queuedRunnables) {
            queuedRunnables.add(runnable);
            // A new drain starts only while no drain is marked running; otherwise the loop
            // already running picks this runnable up.
            if (!running) {
                running = true;
                this.run();
            }
        }
    }

    private void run() {
        AsyncUtils.runAsyncInPool(new Runnable() {
            @Override
            public void run() {
                while(queuedRunnables.size() > 0) {
                    // Removing index 0 gives first-in, first-out order, and the runnables run
                    // strictly one after another.
                    Runnable runnable = queuedRunnables.remove(0);
                    runnable.run();
                    Log.d("AsyncQueue", "Running in queue");
                }
                // Re-checking under the lock covers an entry added after the loop's last size
                // check while running was still true; without it, that entry would wait until the
                // next addToQueue call.
                synchronized (queuedRunnables) {
                    running = false;
                    if (queuedRunnables.size() > 0) {
                        running = true;
                        AsyncQueue.this.run();
                    }
                }
            }
        });
    }
}
