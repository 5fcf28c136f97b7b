/*
 * Implements a push-based value stream: a source calls next(), and each subscriber gets the value
 * through its own wrapper, which applies an optional filter and map. Values can also be kept in a
 * list and replayed to later subscribers. subscribe() wraps the observer, copies the pending
 * filter and map into the wrapper, replays stored values unless paused, and then hands the wrapper
 * to the SubscribeBlock, where factory-made sources start pushing. subscribe, the unsubscribe
 * methods and next synchronize on the instance; filter, map, pause, resume and the accumulation
 * setters do not.
 */
package com.raldelio.ondagocommon.reactive;

import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Observable<T> {
    /**
     * Decides how next() stores values: NONE turns storage off, FIFO appends, LIFO inserts at the
     * front so replay is newest first, and LAST_ONE_ONLY keeps a single slot that is overwritten.
     */
    public enum ObserverQueueType {
        NONE,
        FIFO,
        LIFO,
        LAST_ONE_ONLY
    }

    /**
     * Runs once per subscribe() call with that subscriber's wrapper; this is where a source begins
     * pushing values to it.
     */
    public interface SubscribeBlock<T> {
        public void subscribe(Observer<T> observer);
    }

    public interface FilterFunction<T> {
        public boolean filter(T value);
    }

    public interface MapFunction<T> {
        public T map(T value);
    }

    /**
     * next() checks isAccumulating after every delivered value, so a strategy can switch storage
     * on or off from one value to the next.
     */
    public interface AccumulationStrategy<T> {
        // NOTE: This gets called when we start accumulating and whenever new data is accumulated
        public void execute(Observable<T> observable, List<T> accumulatedData);

        // NOTE: Returns true if we should be accumulating data
        public boolean isAccumulating(Observable<T> observable);
    }

    /**
     * Predicate over the raw observers, as passed to subscribe(), used by
     * unsubscribe(UnsubscribeStrategy).
     */
    public interface UnsubscribeStrategy<T> {
        public boolean canUnsubscribe(Observer<T> observer);
    }

    /**
     * Holds one subscriber with its own filter and map; after complete or error it drops its
     * references and ignores further calls, so an observer sees at most one terminal signal.
     */
    private static class ObserverWrapper<T> implements Observer<T> {
        private Observer<T> observer;
        private FilterFunction<T> filterFunction;
        private MapFunction<T> mapFunction;
        private boolean unsubscribed = false;

        public ObserverWrapper(Observer<T> observer) {
            super();
            this.observer = observer;
        }

        @Override
        public void next(T value) {
            if (unsubscribed) {
                return;
            }

            if (observer == null) {
                return;
            }

            // The filter sees the raw value and the map runs only on values that pass; e.g. with
            // filter v > 0 and map v * 2, next(-1) is dropped and next(3) delivers 6.
            if (filterFunction != null) {
                if (filterFunction.filter(value)) {
                    if (mapFunction != null) {
                        T mappedValue = mapFunction.map(value);
                        observer.next(mappedValue);
                    }
                    else {
                        observer.next(value);
                    }
                }
            }
            else if (mapFunction != null) {
                T mappedValue = mapFunction.map(value);
                observer.next(mappedValue);
            }
            else {
                observer.next(value);
            }
        }

        @Override
        public void complete() {
            if (unsubscribed) {
                return;
            }

            // Detaches after forwarding, but the wrapper stays in the observable's list, so
            // hasObservers() still counts it.
            if (observer != null) {
                observer.complete();
                unsubscribe();
            }
        }

        @Override
        public void error(OndagoError ondagoError) {
            if (unsubscribed) {
                return;
            }

            if (observer != null) {
                observer.error(ondagoError);
                unsubscribe();
            }
        }

        /**
         * Only clears this wrapper's fields; removal from the observable's list happens in
         * Observable.unsubscribe.
         */
        private void unsubscribe() {
            filterFunction = null;
            mapFunction = null;
            observer = null;
            unsubscribed = true;
        }
    }

    /**
     * Subscribers in subscription order; loops iterate over copies so callbacks may subscribe or
     * unsubscribe during delivery.
     */
    private List<ObserverWrapper<T>> currentWrappers = new ArrayList<ObserverWrapper<T>>();
    /**
     * Pending filter and map, taken by the next subscribe() and then reset to null.
     */
    private FilterFunction<T> filterFunction;
    private MapFunction<T> mapFunction;
    /**
     * Values kept for replay; null means storage is off.
     */
    private List<T> accumulatedData;
    private ObserverQueueType accumulatedDataType; // NOTE: Only effective if we've got accumulate data enabled
    private AccumulationStrategy<T> accumulationStrategy;
    private boolean paused;
    private final SubscribeBlock<T> subscribeBlock;
    /**
     * True only while unsubscribeAll runs, so unsubscribe(Observer) leaves the list alone.
     */
    private boolean delayObserverRemoval;

    /**
     * Emits synchronously inside subscribe(): each subscriber gets every value and then complete.
     * Because of the false flag, the queue type is NONE and nothing is stored.
     */
    @SafeVarargs
    public static <T> Observable<T> from(final T...values) {
        return new Observable<T>(false, new SubscribeBlock<T>() {
            @Override
            public void subscribe(Observer<T> observer) {
                for (T value : values) {
                    observer.next(value);
                }
                observer.complete();
            }
        });
    }

    /**
     * The same callback object is registered on the task once, and each subscribe passes its own
     * wrapper to that callback's setObserver.
     */
    public static <T> Observable<T> forAsyncManagerTask(AsyncManagerTask task) {
        final AsyncManagerTaskCallbackObserver observerCallback = new AsyncManagerTaskCallbackObserver<T>();
        task.setCallback(observerCallback);
        return new Observable<T>(true, new SubscribeBlock<T>() {
            @Override
            public void subscribe(Observer<T> observer) {
                observerCallback.setObserver(observer);
            }
        });
    }

    /**
     * Each subscribe installs its own listener on the control, forwarding every changed text to
     * that subscriber's wrapper.
     */
    public static Observable<String> forTextInputControlValueChange(final TextInputControl control) {
        return new Observable<String>(false, new SubscribeBlock<String>() {
            @Override
            public void subscribe(Observer<String> observer) {
                control.setValueChangedListener(new OnValueChangedListener() {
                    @Override
                    public void handleValueChanged(String value) {
                        observer.next(value);
                    }
                });
            }
        });
    }

    /**
     * The cast to T is unchecked.
     */
    public static <T> Observable<T> forListControlRowSelected(final ListControl<T> control) {
        return new Observable<T>(false, new SubscribeBlock<T>() {
            @Override
            public void subscribe(Observer<T> observer) {
                control.setOnRowSelectedListener(new ListControl.OnRowSelectedListener() {
                    @Override
                    public void handleRowSelected(int row, Object item) {
                        observer.next((T) item);
                    }
                });
            }
        });
    }

    /**
     * The block is empty, so values arrive only through direct next() calls on the returned
     * observable.
     */
    public static <T> Observable<T> defaultObservable(boolean allowMultipleObservers) {
        return new Observable<>(allowMultipleObservers, new SubscribeBlock<T>() {
            @Override
            public void subscribe(Observer<T> observer) {

            }
        });
    }

    public void setAccumulationStrategy(AccumulationStrategy<T> accumulationStrategy) {
        this.accumulationStrategy = accumulationStrategy;
    }

    public Observable(SubscribeBlock<T> subscribeBlock) {
        this(false, subscribeBlock);
    }

    /**
     * The flag only picks the queue type: true gives FIFO, so values are stored from construction
     * on, and false gives NONE.
     */
    public Observable(boolean allowMultipleObservers, SubscribeBlock<T> blockToInit) {
        this(allowMultipleObservers ? ObserverQueueType.FIFO : ObserverQueueType.NONE, blockToInit);
    }

    public Observable(ObserverQueueType type, SubscribeBlock<T> blockToInit) {
        subscribeBlock = blockToInit;
        setQueueType(type);
    }

    /**
     * A null observer is ignored. The wrapper is added before the replay and the block run, so any
     * next() made during the block already reaches it.
     */
    public Observable<T> subscribe(Observer<T> observer) {
        synchronized (this) {
            if (observer == null) {
                return this;
            }

            ObserverWrapper<T> wrapper = new ObserverWrapper<T>(observer);
            wrapper.filterFunction = filterFunction;
            wrapper.mapFunction = mapFunction;
            synchronized (this) {
                currentWrappers.add(wrapper);
            }

            // Replayed values go through the wrapper, so this subscriber's filter and map are
            // applied to them.
            if (!paused) {
                if (accumulatedData != null && !accumulatedData.isEmpty()) {
                    if (observer != null) {
                        // A snapshot is taken so that changes to the stored list during the
                        // observer callbacks do not disturb the loop.
                        List<T> dataList = new ArrayList<>(accumulatedData);
                        for (T data : dataList) {
                            wrapper.next(data);
                        }
                    }
                }
            }

            // NOTE: This tells our observable that it can start emitting data at this point
            if (subscribeBlock != null) {
                subscribeBlock.subscribe(wrapper);
            }

            // NOTE: So the filter and map functions really only apply to the next subscribe call.
            filterFunction = null;
            // E.g. map(f).subscribe(a).subscribe(b): only a's wrapper applies f.
            mapFunction = null;
        }

        return this;
    }

    public synchronized Observable<T> unsubscribe(UnsubscribeStrategy<T> unsubscribeStrategy) {
        if (unsubscribeStrategy != null) {
            // Matches are collected first because unsubscribe(Observer) changes currentWrappers.
            // An observer subscribed twice is listed twice, so both of its entries are removed.
            List<Observer<T>> observersToUnsubscribe = new ArrayList<>();
            for (ObserverWrapper<T> wrapper : currentWrappers) {
                if (unsubscribeStrategy.canUnsubscribe(wrapper.observer)) {
                    observersToUnsubscribe.add(wrapper.observer);
                }
            }

            for (Observer<T> observer : observersToUnsubscribe) {
                unsubscribe(observer);
            }
        }

        return this;
    }

    /**
     * Matches by identity and stops at the first match. Passing null matches the first wrapper
     * that was already detached by complete or error.
     */
    public synchronized Observable<T> unsubscribe(Observer<T> observer) {
        Iterator<ObserverWrapper<T>> iterator = new ArrayList<>(currentWrappers).iterator();
        while (iterator.hasNext()) {
            ObserverWrapper<T> wrapper = iterator.next();
            if (wrapper.observer == observer) {
                if (!delayObserverRemoval) {
                    // NOTE: While unsubscribeAll is running, the list is cleared there instead
                    currentWrappers.remove(wrapper);
                }
                wrapper.unsubscribe();
                break;
            }
        }
        return this;
    }

    /**
     * Detaches every wrapper and then empties the list in one step; no observer gets complete, and
     * the stored values stay.
     */
    public synchronized Observable<T> unsubscribeAll() {
        delayObserverRemoval = true;
        Iterator<ObserverWrapper<T>> iterator = new ArrayList<>(currentWrappers).iterator();
        while (iterator.hasNext()) {
            ObserverWrapper wrapper = iterator.next();
            unsubscribe(wrapper.observer);
            wrapper.unsubscribe();
        }

        currentWrappers.clear();
        delayObserverRemoval = false;

        return this;
    }

    /**
     * Counts wrappers, including those already detached by complete or error.
     */
    public boolean hasObservers() {
        return currentWrappers.size() > 0;
    }

    /**
     * While paused, next() neither delivers nor stores values, and subscribe() skips the replay.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Delivery comes first, so the strategy decides about storage only after subscribers have the
     * value.
     */
    public synchronized Observable<T> next(T value) {
        if (paused) {
            return this;
        }

        if (currentWrappers.size() > 0) {
            Iterator<ObserverWrapper<T>> iterator = new ArrayList<ObserverWrapper<T>>(currentWrappers).iterator();
            while (iterator.hasNext()) {
                iterator.next().next(value);
            }
        }

        // With a strategy, storage follows isAccumulating: a new list is created when it returns
        // true and none exists, and the list is discarded when it returns false. Without a
        // strategy, the list set up by setQueueType stays.
        if (accumulatedData == null && (accumulationStrategy != null && accumulationStrategy.isAccumulating(this))) {
            accumulatedData = new ArrayList<>();
        }
        else if (accumulatedData != null && (accumulationStrategy != null && !accumulationStrategy.isAccumulating(this))) {
            accumulatedData.clear();
            accumulatedData = null;
        }

        if (accumulatedData != null) {
            // E.g. after next(1), next(2), next(3): FIFO holds [1,2,3], LIFO holds [3,2,1],
            // LAST_ONE_ONLY holds [3].
            switch (accumulatedDataType) {
                case LIFO:
                    accumulatedData.add(0, value);
                    break;

                case LAST_ONE_ONLY:
                    if (accumulatedData.size() > 0) {
                        accumulatedData.set(0, value);
                    }
                    else {
                        accumulatedData.add(value);
                    }
                    break;

                default:
                    accumulatedData.add(value);
                    break;
            }

            if (accumulationStrategy != null) {
                // Receives the live list, so changes the strategy makes persist.
                accumulationStrategy.execute(this, accumulatedData);
            }
        }

        return this;
    }

    public Observable<T> filter(FilterFunction<T> filterFunction) {
        // With subscribers present, the filter replaces the one on every current wrapper and the
        // pending filter is left unchanged; otherwise it waits for the next subscribe().
        if (currentWrappers.size() > 0) {
            // NOTE: Set this on all current observer wrappers
            Iterator<ObserverWrapper<T>> iterator = new ArrayList<ObserverWrapper<T>>(currentWrappers).iterator();
            while (iterator.hasNext()) {
                ObserverWrapper<T> wrapper = iterator.next();
                wrapper.filterFunction = filterFunction;
            }
        }
        else {
            // NOTE: Set this as the filter to be set in the next observer wrapper created from subscribe()
            this.filterFunction = filterFunction;
        }
        return this;
    }

    public Observable<T> map(MapFunction<T> mapFunction) {
        // Unlike filter(), this only sets the pending map, even when subscribers exist.
        this.mapFunction = mapFunction;
        return this;
    }

    public boolean isAccumulatingData() {
        // True even when the list is empty.
        return accumulatedData != null;
    }

    public boolean hasAccumulatedData() {
        return accumulatedData != null && accumulatedData.size() > 0;
    }

    public void flushAccumulatedData() {
        if (accumulatedData != null) {
            // Empties the list but keeps it, so storage continues.
            accumulatedData.clear();
        }
    }

    public void setQueueType(ObserverQueueType type) {
        accumulatedDataType = type;
        // Always replaces the list, discarding stored values even when the type does not change.
        if (ObjectUtils.areValuesEqual(ObserverQueueType.NONE, type)) {
            accumulatedData = null;
        }
        else {
            accumulatedData = new ArrayList<>();
        }
    }
}
