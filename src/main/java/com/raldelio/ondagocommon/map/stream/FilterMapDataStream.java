/*
 * Wraps another data stream and republishes its change and selection emissions after running each
 * element through a Filter and casting it to the narrower STREAM_TYPE. The wrapped stream is
 * subscribed lazily: the first call to observeChanges or observeSelectionChanges creates a
 * forwarding observer, and later calls reuse it. Bounds, refresh, reload, pause and resume,
 * lookups and tile queries are delegated to the wrapped stream, with fixed fallbacks when it is
 * null. internalUnload tears down both observables, detaches the forwarders, unloads the wrapped
 * stream and drops the reference, so afterwards every delegating method takes its fallback.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A MapDataStream implementation which can be used to filter another `MapDataStream`
 */
public class FilterMapDataStream<FILTER_TYPE, STREAM_TYPE extends FILTER_TYPE> extends MapDataStream<STREAM_TYPE> implements MapDataStreamWithActiveStyle {

    /**
     * Elements for which this returns false are dropped; null elements are skipped before it is
     * called.
     */
    public interface Filter<TYPE> {
        boolean canIncludeValue(TYPE value);
    }

    /**
     * Not final, because internalUnload sets it to null.
     */
    private MapDataStream<FILTER_TYPE> dataStreamToFilter;
    /**
     * These are created on the first observe call. The null check there keeps at most one upstream
     * subscription each until internalUnload resets them.
     */
    private Observer<List<FILTER_TYPE>> changeObserver;
    private Observer<List<FILTER_TYPE>> selectionChangeObserver;

    private final Observable<List<STREAM_TYPE>> changeObservable;
    private final Observable<List<STREAM_TYPE>> selectionChangeObservable;
    /**
     * Set only when accumulateUntilFirstSubscriber is true. Payloads are accumulated while
     * changeObservable has no observers, and execute flushes them once one exists.
     */
    private Observable.AccumulationStrategy<List<STREAM_TYPE>> accumulationStrategy = new Observable.AccumulationStrategy<List<STREAM_TYPE>>() {
        @Override
        public boolean isAccumulating(Observable<List<STREAM_TYPE>> observable) {
            // Accumulating exactly while nobody observes.
            return observable.hasObservers() ? false : true;
        }

        @Override
        public void execute(Observable<List<STREAM_TYPE>> observable, List<List<STREAM_TYPE>> accumulatedPayloads) {
            // Flushes only when an observer is present and something was stored.
            if (accumulateUntilFirstSubscriber && observable.hasObservers() && observable.hasAccumulatedData()) {
                observable.flushAccumulatedData();
            }
        }
    };;

    private final Filter<FILTER_TYPE> filter;
    private final boolean accumulateUntilFirstSubscriber;

    /**
     * changesReplayAwareness applies to both observables, but only the change observable gets the
     * accumulation strategy.
     */
    public FilterMapDataStream(String id, boolean changesReplayAwareness, boolean accumulateUntilFirstSubscriber, MapDataStream<FILTER_TYPE> dataStreamToFilter, Filter<FILTER_TYPE> filter, Integer refreshInterval, AsyncManager asyncManager) {
        super(id, refreshInterval, asyncManager);
        this.dataStreamToFilter = dataStreamToFilter;
        this.filter = filter;
        this.accumulateUntilFirstSubscriber = accumulateUntilFirstSubscriber;
        this.changeObservable = Observable.defaultObservable(changesReplayAwareness);
        if (accumulateUntilFirstSubscriber) {
            changeObservable.setAccumulationStrategy(accumulationStrategy);
        }
        this.selectionChangeObservable = Observable.defaultObservable(changesReplayAwareness);
    }

    public FilterMapDataStream(String id, MapDataStream<FILTER_TYPE> dataStreamToFilter, Filter<FILTER_TYPE> filter, Integer refreshInterval, AsyncManager asyncManager) {
        // Uses no replay awareness and accumulates changes until the first subscriber.
        this(id, false, true, dataStreamToFilter, filter, refreshInterval, asyncManager);
    }

    public MapDataStream<FILTER_TYPE> getFilteredDataStream() {
        return dataStreamToFilter;
    }

    @Override
    public void setBounds(Location topLeft, Location bottomRight) {
        if (dataStreamToFilter != null) {
            dataStreamToFilter.setBounds(topLeft, bottomRight);
        }
    }

    @Override
    public List<Float> getZoomStops() {
        // After unload, this returns a fresh empty list rather than null.
        return dataStreamToFilter != null ? dataStreamToFilter.getZoomStops() : new ArrayList<Float>();
    }

    @Override
    public Observable<List<STREAM_TYPE>> observeChanges() {
        // The upstream subscription starts here, so nothing is filtered or accumulated before the
        // first call to observeChanges.
        if (dataStreamToFilter != null && changeObserver == null) {
            changeObserver = new BaseObserver<List<FILTER_TYPE>>(this) {
                @Override
                public void next(List<FILTER_TYPE> values) {
                    super.next(values);
                    FilterMapDataStream outer = (FilterMapDataStream)getOuter();
                    // A null upstream list comes back from filterValues as null and is forwarded
                    // as null.
                    List<STREAM_TYPE> filtered = filterValues(values);
                    outer.changeObservable.next(filtered);
                }
            };
            dataStreamToFilter.observeChanges().subscribe(changeObserver);
        }
        return changeObservable;
    }

    @Override
    public Observable<List<STREAM_TYPE>> observeSelectionChanges() {
        if (dataStreamToFilter != null && selectionChangeObserver == null) {
            selectionChangeObserver = new BaseObserver<List<FILTER_TYPE>>(this) {
                @Override
                public void next(List<FILTER_TYPE> values) {
                    super.next(values);
                    FilterMapDataStream outer = (FilterMapDataStream)getOuter();
                    List<STREAM_TYPE> filtered = filterValues(values);
                    outer.selectionChangeObservable.next(filtered);
                }
            };
            dataStreamToFilter.observeSelectionChanges().subscribe(selectionChangeObserver);
        }
        return selectionChangeObservable;
    }

    @Override
    public Promise<Void> refresh() {
        // Resolves with null once the wrapped refresh resolves, and rejects with its error. After
        // unload, it resolves immediately.
        return new Promise<Void>(callback -> {
            if (dataStreamToFilter != null) {
                dataStreamToFilter.refresh().then(o ->
                        callback.resolve(null)
                ).error(e ->
                        callback.reject(e)
                );
            } else {
                callback.resolve(null);
            }
        });
    }

    @Override
    public Promise<Void> reload() {
        if (dataStreamToFilter != null) {
            // Returns the wrapped stream's promise as is.
            return dataStreamToFilter.reload();
        } else {
            return Promise.resolve(null);
        }
    }

    @Override
    public void pauseObserveChanges() {
        if (dataStreamToFilter != null) {
            dataStreamToFilter.pauseObserveChanges();
        }
    }

    @Override
    public void resumeObserveChanges(boolean replayLast) {
        if (dataStreamToFilter != null) {
            dataStreamToFilter.resumeObserveChanges(replayLast);
        }
    }

    @Override
    public STREAM_TYPE findElementById(String elementId) {
        if (dataStreamToFilter != null) {
            // The element found is only cast and does not go through the filter, so it can be one
            // that the change emissions would exclude.
            return (STREAM_TYPE)dataStreamToFilter.findElementById(elementId);
        } else {
            return null;
        }
    }

    @Override
    public List<STREAM_TYPE> findElementsInBounds(Location topLeft, Location bottomRight) {
        if (dataStreamToFilter != null) {
            // Unfiltered, like findElementById. After unload, this returns null rather than an
            // empty list.
            return (List<STREAM_TYPE>)dataStreamToFilter.findElementsInBounds(topLeft, bottomRight);
        } else {
            return null;
        }
    }

    @Override
    public List<NewMapControlStyle> getActiveStyles() {
        // Returns null when the wrapped stream lacks this interface or has been unloaded.
        if(dataStreamToFilter instanceof MapDataStreamWithActiveStyle){
            return ((MapDataStreamWithActiveStyle) dataStreamToFilter).getActiveStyles();
        }
        return null;
    }

    @Override
    protected void internalUnload() {
        // The own subscribers and accumulated payloads are cleared first. Then the upstream
        // forwarders are detached, so no further emissions reach the cleared observables.
        changeObservable.unsubscribeAll();
        changeObservable.flushAccumulatedData();
        selectionChangeObservable.unsubscribeAll();
        selectionChangeObservable.flushAccumulatedData();

        // This stream unloads the wrapped one too, so the wrapped stream must not be shared with
        // users who still need it.
        if (dataStreamToFilter != null) {
            if (changeObserver != null) {
                dataStreamToFilter.observeChanges().unsubscribe(changeObserver);
                changeObserver = null;
            }
            if (selectionChangeObserver != null) {
                dataStreamToFilter.observeSelectionChanges().unsubscribe(selectionChangeObserver);
                selectionChangeObserver = null;
            }
            dataStreamToFilter.unload();
            dataStreamToFilter = null;
        }
    }

    @Override
    public STREAM_TYPE findSuggestion(String thoroughfareName) {
        return null;
    }

    /**
     * These capabilities are always false, whatever the wrapped stream reports.
     */
    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        if (dataStreamToFilter != null) {
            return dataStreamToFilter.isIndexedByOSMTile();
        } else {
            return false;
        }
    }

    @Override
    public List<STREAM_TYPE> getElementsForOSMTile(int xtile, int ytile, int zoom) {
        if (dataStreamToFilter != null) {
            // Tile elements pass through the filter, so a null list from the wrapped stream gives
            // null.
            return filterValues(dataStreamToFilter.getElementsForOSMTile(xtile, ytile, zoom));
        } else {
            return new ArrayList<STREAM_TYPE>();
        }
    }

    @Override
    public List<STREAM_TYPE> filterElementsForOSMTile(List<STREAM_TYPE> elements, int x, int y, int zoom) {
        if (dataStreamToFilter != null) {
            // STREAM_TYPE extends FILTER_TYPE, so this cast only widens. The wrapped stream's
            // result is then filtered again.
            List<FILTER_TYPE> filterElements = UnsafeCastUtils.cast(elements);
            return filterValues(dataStreamToFilter.filterElementsForOSMTile(filterElements, x, y, zoom));
        }
        // After unload, the elements are returned unchanged.
        return elements;
    }

    // no-op
    @Override
    public void flushCache(boolean force) {}

    /**
     * Iterates a copy of values. It returns null, not an empty list, when either values or filter
     * is null.
     */
    private List<STREAM_TYPE> filterValues(List<FILTER_TYPE> values) {
        if (values != null && filter != null) {
            List<FILTER_TYPE> allElements = new ArrayList<>(values);
            List<STREAM_TYPE> filteredElements = new ArrayList<>();
            for (FILTER_TYPE element : allElements) {
                // For example, given [a, null, b] with a filter that accepts only a, the result is
                // [a].
                if (element != null && filter.canIncludeValue(element)) {
                    try {
                        filteredElements.add((STREAM_TYPE)element);
                    } catch (ClassCastException e) {
                        // the element is skipped
                    }
                }
            }
            return filteredElements;
        } else {
            return null;
        }
    }
}
