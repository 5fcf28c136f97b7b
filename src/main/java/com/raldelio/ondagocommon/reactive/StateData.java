package com.raldelio.ondagocommon.reactive;

/**
 * Value pushed by an observable that works in several steps: the data known so far with the state
 * of the work that produces it.
 *
 * @param <T> type of the data
 */
public class StateData<T> {

    /**
     * PENDING while the work goes on, then COMPLETED or ERROR.
     */
    public enum State {
        PENDING,
        COMPLETED,
        ERROR
    }

    private final State state;
    private final T data;

    public StateData(State state, T data) {
        this.state = state;
        this.data = data;
    }

    public State getState() {
        return state;
    }

    public T getData() {
        return data;
    }
}
