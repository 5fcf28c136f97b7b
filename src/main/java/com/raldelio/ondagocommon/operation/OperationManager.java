/*
 * Runs queued operations one at a time in the background and writes their states to a JSON list
 * file so they can be rebuilt after a restart. The constructor reloads that file through the
 * factory and starts the first entry. queueOperation skips ids that are already running or queued,
 * saves, then tries to start the head of the queue. executeOperation hands the operation to the
 * async manager, and each callback it reports is posted to the main thread. On that thread
 * runningOperation is cleared, the file is rewritten, listeners are told and the next queued
 * operation is started, in an order that differs per outcome.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationManager {

    private final AsyncManager asyncManager;
    private final FileManager fileManager;
    private final FileLocator fileLocator;
    private final OperationFactory operationFactory;
    /**
     * FIFO queue with the next operation to run at index 0; the running operation is never in this
     * list while it runs.
     */
    private final List<Operation> queuedOperations;
    /**
     * Listeners that are only invoked from the main-thread runnables posted by executeOperation's
     * callback.
     */
    private final List<Operation.OperationCallback> callbacks;
    /**
     * At most one operation runs at a time; null means idle, and every start path checks it.
     */
    private Operation runningOperation;
    /**
     * Throttle for progress-driven saves; starting at 0 means the first progress report carrying a
     * state always saves.
     */
    private long lastSaveTimestamp;

    public OperationManager(
        AsyncManager asyncManager,
        FileManager fileManager,
        FileLocator fileLocator,
        OperationFactory operationFactory) {
        this.asyncManager = asyncManager;
        this.fileManager = fileManager;
        this.fileLocator = fileLocator;
        this.operationFactory = operationFactory;

        queuedOperations = new ArrayList<>();
        callbacks = new ArrayList<>();
        // Runs at construction, so saved operations may start before any listener is added with
        // addOperationCallback.
        resumeAllOperations();
    }

    public void addOperationCallback(Operation.OperationCallback callback) {
        callbacks.add(callback);
    }

    public void removeOperationCallback(Operation.OperationCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Every exit, including null or duplicate input, still calls startExecutingFirstOperation, so
     * this also acts as a kick for an idle queue. Duplicates are detected by id: queueing id "a"
     * while "a" is running or queued adds nothing.
     */
    public void queueOperation(Operation operation) {
        if (operation == null || operation.getId() == null) {
            startExecutingFirstOperation();
            return;
        }

        // Don't add the operation if it's the one running
        if (runningOperation != null && runningOperation.getId().equals(operation.getId())) {
            startExecutingFirstOperation();
            return;
        }

        // Don't add the operation if it's in the queue
        for (Operation queuedOperation : queuedOperations) {
            if (queuedOperation.getId().equals(operation.getId())) {
                startExecutingFirstOperation();
                return;
            }
        }

        queuedOperations.add(operation);
        // Saving before the start still persists the new entry, because saveOperationState covers
        // both the running operation and the queue.
        saveOperationState();
        startExecutingFirstOperation();
    }

    public void startExecutingFirstOperation() {
        // Don't execute anything if already running
        if (runningOperation != null) {
            return;
        }

        // Don't execute if the queue is empty
        if (queuedOperations.isEmpty()) {
            return;
        }

        // Take out the first operation of the queue and execute it
        Operation nextOperation = queuedOperations.remove(0);
        executeOperation(nextOperation);
    }

    /**
     * Returns true once the operation is handed to the async manager, and false for null input, a
     * null id or a busy runner. A rejected operation is not queued, so direct callers must queue
     * it themselves if they want it run later.
     */
    public boolean executeOperation(Operation operation) {
        if (operation == null || operation.getId() == null) {
            return false;
        }

        // Don't execute the operation if it or another one is already running
        if (isOperationAlreadyRunning(operation.getId()) || runningOperation != null) {
            return false;
        }

        // Execute the operation in background
        runningOperation = operation;
        asyncManager.executeOnce(new AsyncManagerTask() {

            @Override
            protected void doExecute() {

                // Execute the operation
                operation.execute(new Operation.OperationCallback() {

                    @Override
                    public void handleSuccess(final Operation currentOperation) {
                        // Cleared on the main thread, before callbacks run. The next
                        // operation starts only after the success callbacks have run.
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The identity check leaves the slot alone if cancelOperation
                                // already cleared it and a newer operation has since started.
                                if (runningOperation == operation) {
                                    runningOperation = null;
                                }
                                saveOperationState();
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handleSuccess(currentOperation);
                                }
                                // The next operation starts only after the file is saved and the
                                // listeners have run.
                                startExecutingFirstOperation();
                            }
                        });
                    }

                    @Override
                    public void handleProgress(
                        final Operation currentOperation,
                        final OperationState state,
                        final Operation.OperationProgress progress) {

                        // Optimize saving operation state files
                        if (state != null) {
                            long currentTimestamp = System.currentTimeMillis();
                            // Saves at most once per 10000 ms: reports at t=0, 4000 and 10001 save
                            // at 0 and 10001 only. The timestamp is updated on the background
                            // thread, while the save itself runs on the main thread.
                            if (currentTimestamp - lastSaveTimestamp > 10000) {
                                lastSaveTimestamp = currentTimestamp;
                                asyncManager.executeOnMainThread(() -> saveOperationState());
                            }
                        }

                        // Progress goes to the listeners on every report, whatever the throttle
                        // decided.
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handleProgress(currentOperation, state, progress);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFailure(final Operation currentOperation, final OndagoError error) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // No save happens on failure, so the failed operation's state
                                // stays in the file until the next saveOperationState call.
                                if (runningOperation == operation) {
                                    runningOperation = null;
                                }
                                // Unlike success, the next operation starts before the listeners
                                // hear about the failure.
                                startExecutingFirstOperation();
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handleFailure(currentOperation, error);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleResumed(final Operation currentOperation) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handleResumed(currentOperation);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleCancelled(final Operation currentOperation) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (runningOperation == operation) {
                                    runningOperation = null;
                                }
                                startExecutingFirstOperation();
                                // Saving after the start records the newly started operation and
                                // drops the cancelled one.
                                saveOperationState();
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handleCancelled(currentOperation);
                                }
                            }
                        });
                    }

                    @Override
                    public void handlePaused(final Operation currentOperation) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (runningOperation == operation) {
                                    // The paused operation goes back to the head of the queue, so
                                    // it runs next. Nothing restarts the queue here, so it stays
                                    // idle until queueOperation or startExecutingFirstOperation is
                                    // called.
                                    queuedOperations.add(0, operation);  // re-insert in queue
                                    runningOperation = null;
                                }
                                saveOperationState();
                                for (Operation.OperationCallback callback : callbacks) {
                                    callback.handlePaused(currentOperation);
                                }
                            }
                        });
                    }
                });
            }
        });

        return true;
    }

    /**
     * Looks in the running slot and the queue, calls cancel() and removes the operation at once,
     * then saves. It does not start the next operation itself. That happens in the cancelled
     * callback's startExecutingFirstOperation call or on a later queue call.
     */
    public boolean cancelOperation(final String operationId) {
        if (operationId == null) {
            return false;
        }
        Operation operation = findRunningOperation(operationId);
        if (operation != null) {
            operation.cancel();

            if (runningOperation != null && runningOperation.getId().equals(operationId)) {
                runningOperation = null;
            } else {
                queuedOperations.removeIf(op -> op.getId().equals(operationId));
            }

            saveOperationState();
            return true;
        }
        return false;
    }

    /**
     * Only asks the operation to pause; the queue and the file change when its handlePaused
     * callback arrives.
     */
    public boolean pauseOperation(final String operationId) {
        if (operationId == null) {
            return false;
        }
        Operation operation = findRunningOperation(operationId);
        if (operation != null) {
            operation.pause();
            return true;
        }
        return false;
    }

    /**
     * Returns a new list holding zero or one operation.
     */
    public List<Operation> getRunningOperations() {
        List<Operation> operations = new ArrayList<>();
        if (runningOperation != null) {
            operations.add(runningOperation);
        }
        return operations;
    }

    private void resumeAllOperations() {
        // A missing or unreadable file gives null here and nothing is resumed. Saved order is
        // kept, and because the running operation is saved first, it resumes first.
        JSONList operationStates = fileManager.loadJSONListFile(fileLocator.operationStatesPath());
        if (operationStates != null) {
            for (int i = 0; i < operationStates.size(); i++) {
                JSONMap jsonMap = operationStates.getMap(i);
                OperationState operationState = new OperationState(jsonMap);
                Operation operation = operationFactory.createOperation(operationState);
                // States the factory can't turn into an operation are dropped and vanish from the
                // file on the next save.
                if (operation != null) {
                    queuedOperations.add(operation);
                }
            }
            if (queuedOperations.isEmpty()) {
                return;
            }
            startExecutingFirstOperation();
        }
    }

    private boolean isOperationAlreadyRunning(String operationId) {
        if (runningOperation != null && runningOperation.getId().equals(operationId)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the running operation first, then the queue in order, and returns the first id match
     * or null.
     */
    private Operation findRunningOperation(String operationId) {
        if (runningOperation != null && runningOperation.getId().equals(operationId)) {
            return runningOperation;
        }
        for (Operation operation : queuedOperations) {
            if (ObjectUtils.areValuesEqual(operationId, operation.getId())) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Rewrites the whole file each time: the running state first, then the queue in order,
     * skipping null states. When nothing is pending, an empty list is written.
     */
    private void saveOperationState() {
        JSONList operationStates = new SimpleJSONList();
        if (runningOperation != null && runningOperation.getState() != null) {
            operationStates.add(runningOperation.getState().toJSONMap());
        }
        for (Operation operation : queuedOperations) {
            if (operation.getState() != null) {
                operationStates.add(operation.getState().toJSONMap());
            }
        }
        fileManager.saveJSONFile(fileLocator.operationStatesPath(), operationStates);
    }
}
