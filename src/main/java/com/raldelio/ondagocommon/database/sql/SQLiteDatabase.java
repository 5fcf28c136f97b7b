/*
 * Serializes work on one SQLiteSystem.Database with a ReentrantLock. execute takes the lock, wraps
 * the block together with the caller's callback, and releases the lock when the block reports done
 * or throws, so a block must call done before later work can proceed. executeQuery and executeSQL
 * wrap a single statement in such a block. They run it synchronously and hand the result to their
 * callback while the lock is still held.
 */
package com.raldelio.ondagocommon.database.sql;

import com.raldelio.ondagocommon.async.AsyncManager;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SQLiteDatabase {

    public interface ExecuteCallback<RESULT> {
        void handleDone(RESULT result);
    }

    public interface ExecuteQueryCallback {
        void handleDone(SQLiteSystem.ResultSet resultSet);
    }

    public interface ExecuteSQLCallback {
        void handleDone(boolean done);
    }

    /**
     * A unit of work run under the lock; it signals completion, and so the lock release, by
     * calling done with its result.
     */
    public interface ExecutionBlock<RESULT> {
        String getDebugInfo();
        void execute(SQLiteSystem.Database database, ExecuteCallback<RESULT> done);
    }

    /**
     * Pairs a block with the caller's callback. The caller's callback runs before done, so it also
     * runs while the lock is held.
     */
    private class ExecutionBlockWithCallback<RESULT> {

        private final ExecutionBlock<RESULT> executionBlock;
        private final ExecuteCallback<RESULT> callback;

        public ExecutionBlockWithCallback(ExecutionBlock<RESULT> executionBlock, ExecuteCallback<RESULT> callback) {
            this.executionBlock = executionBlock;
            this.callback = callback;
        }

        public void execute(SQLiteDatabase database, DoneCallback done) {
            this.executionBlock.execute(database.database, new ExecuteCallback<RESULT>() {
                @Override
                public void handleDone(RESULT result) {
                    if (callback != null) {
                        callback.handleDone(result);
                    }
                    done.handleDone();
                }
            });
        }

    }

    private interface DoneCallback {
        void handleDone();
    }

    /**
     * Held from the start of execute until the running block calls done or throws.
     */
    private ReentrantLock accessLock = new ReentrantLock();

    private final SQLiteSystem.Database database;
    private final AsyncManager asyncManager;

    public SQLiteDatabase(SQLiteSystem.Database database, AsyncManager asyncManager) {
        this.database = database;
        this.asyncManager = asyncManager;
    }

    public SQLiteSystem.Database getInternalDatabase() {
        return this.database;
    }

    /**
     * A null list is passed on as null parameters. The result set is handed to the callback and is
     * not closed here.
     */
    public void executeQuery(final String query, final List<Object> objects, final ExecuteQueryCallback callback) {
        execute(new ExecutionBlock<Void>() {
            @Override
            public String getDebugInfo() {
                return query;
            }

            @Override
            public void execute(SQLiteSystem.Database database, ExecuteCallback<Void> done) {
                SQLiteSystem.ResultSet resultSet = database.executeQuery(query, objects != null ? objects.toArray() : null);
                if (callback != null) {
                    callback.handleDone(resultSet);
                }
                if (done != null) {
                    done.handleDone(null);
                }
            }
        }, null);
    }

    /**
     * Same shape as executeQuery; the callback receives the boolean returned by executeSQL.
     */
    public void executeSQL(final String query, final List<?> objects, final ExecuteSQLCallback callback) {
        execute(new ExecutionBlock<Void>() {
            @Override
            public String getDebugInfo() {
                return query;
            }

            @Override
            public void execute(SQLiteSystem.Database database, ExecuteCallback<Void> done) {
                boolean executed = database.executeSQL(query, objects != null ? objects.toArray() : null);
                if (callback != null) {
                    callback.handleDone(executed);
                }
                if (done != null) {
                    done.handleDone(null);
                }
            }
        }, null);
    }

    /**
     * Locks, then runs the block on the calling thread. The lock is released not on return but
     * only by done or an exception, so a block that finishes later keeps the lock held until it
     * calls done.
     */
    public synchronized <RESULT> void execute(ExecutionBlock<RESULT> executionBlock, ExecuteCallback<RESULT> callback) {
        this.accessLock.lock();
        final ExecutionBlockWithCallback<RESULT> executionBlockWithCallback = new ExecutionBlockWithCallback<>(executionBlock, callback);
        // A one-element array gives the anonymous callback a flag it can set. The lock is then
        // unlocked at most once, even if done is called again or the block throws after calling
        // done.
        final boolean[] released = {false};
        try {
            executionBlockWithCallback.execute(this, new DoneCallback() {
                @Override
                public void handleDone() {
                    if (!released[0]) {
                        released[0] = true;
                        SQLiteDatabase.this.accessLock.unlock();
                    }
                }
            });
        } catch (RuntimeException | Error e) {
            if (!released[0]) {
                released[0] = true;
                this.accessLock.unlock();
            }
            throw e;
        }
    }

    public void close() {
        database.close();
    }

    public boolean isClosed() {
        return database.isClosed();
    }

    public void incrementRefCount() {
        database.incrementRefCount();
    }

}
