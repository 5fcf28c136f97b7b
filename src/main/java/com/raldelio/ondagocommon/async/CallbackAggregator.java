package com.raldelio.ondagocommon.async;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is helpful when you want to wait until all callbacks are executed before notifying you are done
 *
 * Ex: I have three callbacks executed:
 * - Success
 * - Failure
 * - Success
 * I'll have to wait for all three to call me back.
 *
 */
@Deprecated
public abstract class CallbackAggregator<T> {
    /**
     * Completion is counted against this list's size, so add every callback before any of them
     * reports.
     */
    private List<BatchableCallback<T>> callbacks = new ArrayList<BatchableCallback<T>>();
    private List<T> results = new ArrayList<T>();
    private List<OndagoError> errors = new ArrayList<OndagoError>();

    public abstract void handleSuccess(List<T> results);
    public abstract void handleFailure(List<OndagoError> errors);

    public void addCallback(BatchableCallback<T> batchableCallback) {
        callbacks.add(batchableCallback);

        // Null entries still count toward the total but get no link back to this aggregator.
        if (batchableCallback != null) {
            batchableCallback.setCallbackAggregator(this);
        }
    }

    /**
     * The callback argument is not used, so a callback reporting twice counts twice.
     */
    public void notifySuccess(BatchableCallback<T> callback, T result) {
        results.add(result);
        verifyIfCompleted();
    }

    public void notifyFailure(BatchableCallback<T> callback, OndagoError error) {
        errors.add(error);
        verifyIfCompleted();
    }

    private void verifyIfCompleted() {
        // Fires only when the counts match exactly; with no callbacks nothing ever reports, so
        // neither handler runs.
        if (results.size() + errors.size() == callbacks.size()) {
            // A single error fails the whole batch, and the collected results are dropped.
            if (errors.size() > 0) {
                handleFailure(errors);
            } else {
                handleSuccess(results);
            }
        }
    }

    public interface BatchableCallback<T> {
        void handleSuccess(T result);
        void handleFailure(OndagoError error);
        void setCallbackAggregator(CallbackAggregator<T> parent);
    }
}
