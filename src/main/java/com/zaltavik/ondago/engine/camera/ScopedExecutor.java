package com.zaltavik.ondago.engine.camera;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executor wrapping another one that stops running tasks once shutdown() is called, including
 * tasks already handed over but not started yet.
 */
public class ScopedExecutor implements Executor {

    private final Executor executor;
    private final AtomicBoolean shutdown = new AtomicBoolean();

    public ScopedExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(final Runnable command) {
        if (shutdown.get()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (shutdown.get()) {
                    return;
                }
                command.run();
            }
        });
    }

    public void shutdown() {
        shutdown.set(true);
    }
}
