/*
 * Extends ArrayList so that each mutation made through the overridden methods pushes null to an
 * Observable that is created on demand. Observers then read the list itself. Bulk methods and
 * clear notify only when the list actually changed, while add, set, remove by index, sort and
 * replace notify on every call. Nothing is pushed before observeChanges has been called, because
 * notifyChanges does nothing while the observable is null.
 */
package com.raldelio.ondagocommon.reactive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

/**
 * List whose structural changes (add, remove, set, clear, replace) are pushed to the observers of
 * {@link #observeChanges()}. The pushed value is always null: observers read the list itself.
 *
 * @param <T> type of the items of the list
 */
public class ObservableList<T> extends ArrayList<T> {

    /**
     * Being transient, the observable is not serialized, so a deserialized list has no observers
     * and creates a new observable on its next observeChanges call.
     */
    private transient Observable<Void> changesObservable;

    public ObservableList() {
        super();
    }

    public ObservableList(Collection<? extends T> items) {
        super(items);
    }

    /**
     * @return the observable notified after every change of the list; always the same instance
     */
    public synchronized Observable<Void> observeChanges() {
        if (changesObservable == null) {
            // The subscribe block is empty, so a new observer receives no value at once; values
            // come only from notifyChanges.
            changesObservable = new Observable<>(false, new Observable.SubscribeBlock<Void>() {
                @Override
                public void subscribe(Observer<Void> observer) {

                }
            });
        }
        return changesObservable;
    }

    /**
     * Replaces all the items of the list by the given ones, with a single change notification.
     */
    public void replace(Collection<? extends T> items) {
        // Calling the super methods keeps the clear and the add from notifying separately, so
        // there is exactly one notification, even when items is null or the list was already
        // empty.
        super.clear();
        if (items != null) {
            super.addAll(items);
        }
        notifyChanges();
    }

    @Override
    public boolean add(T item) {
        boolean changed = super.add(item);
        notifyChanges();
        return changed;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyChanges();
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = super.addAll(items);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> items) {
        boolean changed = super.addAll(index, items);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public T set(int index, T item) {
        T previous = super.set(index, item);
        notifyChanges();
        return previous;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notifyChanges();
        return removed;
    }

    @Override
    public boolean remove(Object item) {
        boolean changed = super.remove(item);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        boolean changed = super.removeAll(items);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> items) {
        boolean changed = super.retainAll(items);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        boolean changed = super.removeIf(filter);
        if (changed) {
            notifyChanges();
        }
        return changed;
    }

    @Override
    public void sort(Comparator<? super T> comparator) {
        super.sort(comparator);
        // Notifies even when sorting leaves the order unchanged.
        notifyChanges();
    }

    @Override
    public void clear() {
        // Clearing an already empty list sends no notification.
        boolean changed = !isEmpty();
        super.clear();
        if (changed) {
            notifyChanges();
        }
    }

    private void notifyChanges() {
        // The field is read once so that the null check and the call use the same instance.
        Observable<Void> observable = changesObservable;
        if (observable != null) {
            observable.next(null);
        }
    }
}
