/*
 * Base for objects that announce property changes: notifyChanges pushes an ObjectData holding this
 * object, the property name, and the old and new values to subscribers.
 */
package com.raldelio.ondagocommon.reactive;

import com.raldelio.tundra.utils.ObjectUtils;

public class ObservableObjectImpl extends Observable<ObjectData<?, ?>> implements ObservableObject<ObjectData<?, ?>> {
    /**
     * Uses the single-flag path with false, so the queue type is NONE and no changes are stored or
     * replayed.
     */
    public ObservableObjectImpl() {
        this(new SubscribeBlock<ObjectData<?, ?>>() {
            @Override
            public void subscribe(Observer<ObjectData<?, ?>> observer) {

            }
        });
    }

    private ObservableObjectImpl(SubscribeBlock<ObjectData<?, ?>> subscribeBlock) {
        super(subscribeBlock);
    }

    protected <T> void notifyChanges(String varName, T oldValue, T value) {
        notifyChanges(varName, oldValue, value, false);
    }

    protected <O extends ObservableObjectImpl, T> void notifyChanges(String varName, T oldValue, T value, boolean force) {
        // Equal values are skipped unless force is true.
        if (!ObjectUtils.areValuesEqual(oldValue, value) || force) {
            next(new ObjectData<>(this, varName, oldValue, value));
        }
    }
}
