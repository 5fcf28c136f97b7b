/*
 * Base class for resumable operations: each operation owns one OperationState, which carries its
 * id, its type and its data, and reports to an OperationCallback. Subclasses implement execute,
 * pause and cancel and keep all resumable data in that state. The callback receives progress
 * updates together with the current state, so a caller can persist the state and later rebuild the
 * operation from it. OperationProgress is the immutable value passed with each progress update.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

/**
 * Abstract class representing a generic operation that can be executed, paused, resumed or cancelled.
 * During its execution, the operation would change its state and may notify a callback of its progression.
 */
public abstract class Operation {

    /**
     * Each execute ends with exactly one of success, paused, cancelled or failure. The resumed and
     * progress notifications may come first.
     */
    public static interface OperationCallback {

        void handleProgress(Operation operation, OperationState operationState, OperationProgress operationProgress);

        void handleSuccess(Operation operation);

        void handleResumed(Operation operation);

        void handlePaused(Operation operation);

        void handleFailure(Operation operation, OndagoError error);

        void handleCancelled(Operation operation);
    }

    public static class OperationProgress {

        private final double progress;

        private final String message;

        public OperationProgress(double progress, String message) {
            this.progress = progress;
            this.message = message;
        }

        public double getProgress() {
            return progress;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Hashes the message and the bit pattern of the progress, which matches equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((message == null) ? 0 : message.hashCode());
            long temp;
            temp = Double.doubleToLongBits(progress);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

       @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            OperationProgress other = (OperationProgress) obj;
            if (message == null) {
                if (other.message != null) {
                    return false;
                }
            }
            else if (!message.equals(other.message)) {
                return false;
            }
            // Comparing bit patterns instead of using == makes NaN equal to NaN and keeps 0.0
            // distinct from -0.0, in line with hashCode.
            if (Double.doubleToLongBits(progress) != Double.doubleToLongBits(other.progress)) {
                return false;
            }
            return true;
        }
    }

    private final String id;

    private final OperationState state;

    public Operation(OperationState state) {
        // The id is taken from the state. A null state gives a null id and a fresh empty state.
        this(state != null ? state.getOperationId() : null, state);
    }

    public Operation(String operationId) {
        this(operationId, null);
    }

    private Operation(String operationId, OperationState state) {
        this.id = operationId;
        // getType() runs here, before the subclass constructor body, so implementations must
        // return it without using their own fields.
        this.state = state == null ? new OperationState(operationId, getType(),
                new SimpleJSONMap()) : state;
    }

    public String getId() {
        return id;
    }

    public OperationState getState() {
        return state;
    }

    public abstract String getType();

    public abstract void execute(OperationCallback operationCallback);

    public abstract void pause();

    public abstract void cancel();
}
