/*
 * Merges several child streams of the same element type into one stream. Each child emission is
 * cached per child, and update then concatenates the cached lists of the active children in the
 * order the children were added and emits the result on changeObservable. Bounds, cache flushes,
 * refresh, reload and unload are forwarded to every child. Lookups, tile queries and capability
 * checks are combined over the children. Children can be switched inactive by id, and
 * child-triggered updates can be paused and resumed.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConcentratorMapDataStream<TYPE> extends MapDataStream<TYPE>
{
    /**
     * The order of this list sets the order of the merged data, of the lookup results and of the
     * tile filter chain.
     */
    private final List<MapDataStream<TYPE>> dataStreams = new ArrayList<>();
    /**
     * Holds the latest list each child emitted, keyed by the child. The child observer writes to
     * it under its own lock.
     */
    private final Map<MapDataStream<TYPE>, List<TYPE>> dataByDataStreams = new HashMap<>();
    /**
     * Stores ids, not streams, so an id can be marked before, or without, a matching child.
     */
    private final Set<String> inactiveDataStreams = new HashSet<>();
    private final Observable<List<TYPE>> selectionObservable = Observable.defaultObservable(false);
    private final Observable<List<TYPE>> changeObservable;
    private final boolean accumulateUntilFirstSubscriber;
    private boolean updatePaused;
    /**
     * The observable counts as accumulating while it has no observers. execute releases the held
     * data once a subscriber is present, but only when accumulateUntilFirstSubscriber is set.
     */
    private Observable.AccumulationStrategy<List<TYPE>> accumulationStrategy = new Observable.AccumulationStrategy<List<TYPE>>()
    {
        @Override
        public boolean isAccumulating(Observable<List<TYPE>> observable)
        {
            return observable.hasObservers() == false;
        }

        @Override
        public void execute(Observable<List<TYPE>> observable, List<List<TYPE>> data)
        {
            if (accumulateUntilFirstSubscriber && observable.hasObservers() && observable.hasAccumulatedData())
            {
                observable.flushAccumulatedData();
            }
        }
    };

    public ConcentratorMapDataStream(String id, Integer zoomLevel, AsyncManager asyncManager, boolean accumulateData, boolean accumulateUntilFirstSubscriber)
    {
        super(id, zoomLevel, asyncManager);

        this.accumulateUntilFirstSubscriber = accumulateUntilFirstSubscriber;
        this.changeObservable = new Observable<>(accumulateData, new Observable.SubscribeBlock<List<TYPE>>()
        {
            @Override
            public void subscribe(Observer<List<TYPE>> observer)
            {
                // A new subscriber gets the current merged list at once, unless data is being
                // accumulated for release.
                if (changeObservable.isAccumulatingData() == false)
                {
                    ConcentratorMapDataStream.this.update();
                }
            }
        });
        this.changeObservable.setAccumulationStrategy(this.accumulationStrategy);
    }

    public boolean hasDataStreams()
    {
        return dataStreams.isEmpty() == false;
    }

    /**
     * An id with no matching child is reported inactive. With duplicate ids, the first matching
     * child decides.
     */
    public boolean isDataStreamActive(String dataStreamId)
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (ObjectUtils.areValuesEqual(dataStream.getId(), dataStreamId))
            {
                return inactiveDataStreams.contains(dataStreamId) == false;
            }
        }
        return false;
    }

    /**
     * Returns a copy, so changes the caller makes do not touch the children list.
     */
    public List<MapDataStream<TYPE>> getDataStreams()
    {
        return new ArrayList<>(dataStreams);
    }

    public void addDataStream(MapDataStream<TYPE> dataStream)
    {
        addDataStream(dataStream, true);
    }
    public void addDataStream(final MapDataStream<TYPE> dataStream, boolean isActive)
    {
        dataStreams.add(dataStream);
        changeObservable.flushAccumulatedData();

        // Marked before subscribing, since a child may emit on subscription. Inactive children
        // still fill the cache; update only leaves their data out.
        if (isActive == false)
        {
            inactiveDataStreams.add(dataStream.getId());
        }

        // Each emission replaces that child's cached list. While updates are paused, the data is
        // still cached and shows up in the next update.
        dataStream.observeChanges().subscribe(new BaseObserver<List<TYPE>>()
        {
            @Override
            public void next(List<TYPE> data)
            {
                synchronized (dataByDataStreams)
                {
                    dataByDataStreams.put(dataStream, data);
                }

                if (updatePaused == false)
                {
                    update();
                }
            }
        });
    }

    /**
     * An update runs only when the set actually changed. Deactivating an id that is already
     * inactive leaves the size the same and emits nothing. This runs even while updates are
     * paused.
     */
    public void setDataStreamActive(String dataStreamId, boolean active)
    {
        final int oldInactiveSize = inactiveDataStreams.size();

        if (active)
        {
            inactiveDataStreams.remove(dataStreamId);
        }
        else
        {
            inactiveDataStreams.add(dataStreamId);
        }

        if (inactiveDataStreams.size() != oldInactiveSize)
        {
            update();
        }
    }

    @Override
    public void flushCache(boolean clearData)
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            dataStream.flushCache(clearData);
        }
    }

    @Override
    public void setBounds(Location northWest, Location southEast)
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            dataStream.setBounds(northWest, southEast);
        }
    }

    /**
     * Concatenates the children's stops in order, keeping duplicates and without sorting.
     */
    @Override
    public List<Float> getZoomStops()
    {
        final List<Float> zoomStops = new ArrayList<>();

        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            zoomStops.addAll(dataStream.getZoomStops());
        }

        return zoomStops;
    }

    @Override
    public Observable<List<TYPE>> observeChanges()
    {
        return this.changeObservable;
    }

    @Override
    public Observable<List<TYPE>> observeSelectionChanges()
    {
        return this.selectionObservable;
    }

    /**
     * Only stops child emissions from triggering update. setDataStreamActive and new subscriptions
     * still emit.
     */
    @Override
    public void pauseObserveChanges()
    {
        updatePaused = true;
    }

    /**
     * With update false, data cached during the pause appears at the next update.
     */
    @Override
    public void resumeObserveChanges(final boolean update)
    {
        updatePaused = false;

        if (update)
        {
            update();
        }
    }

    /**
     * Resolves with null once every child's refresh has resolved, and rejects with the error that
     * Promise.all reports.
     */
    @Override
    public Promise<Void> refresh()
    {
        return new Promise<>(new Promise.PromiseRunnable<Void>()
        {
            @Override
            public void run(final Promise.PromiseCallback<Void> promiseCallback)
            {
                final List<Promise<Void>> promises = new ArrayList<>();

                for (MapDataStream<TYPE> dataStream : dataStreams)
                {
                    promises.add(dataStream.refresh());
                }

                Promise.all(promises)
                        .then(new Promise.PromiseThenBlock<List<Void>>()
                        {
                            @Override
                            public void run(List<Void> result)
                            {
                                promiseCallback.resolve(null);
                            }
                        })
                        .error(new Promise.PromiseErrorBlock()
                        {
                            @Override
                            public void run(OndagoError error)
                            {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Works like refresh but calls each child's reload.
     */
    @Override
    public Promise<Void> reload()
    {
        return new Promise<>(new Promise.PromiseRunnable<Void>()
        {
            @Override
            public void run(final Promise.PromiseCallback<Void> promiseCallback)
            {
                final List<Promise<Void>> promises = new ArrayList<>();

                if (dataStreams != null)
                {
                    for (MapDataStream<TYPE> dataStream : dataStreams)
                    {
                        promises.add(dataStream.reload());
                    }
                }

                Promise.all(promises)
                        .then(new Promise.PromiseThenBlock<List<Void>>()
                        {
                            @Override
                            public void run(List<Void> result)
                            {
                                promiseCallback.resolve(null);
                            }
                        })
                        .error(new Promise.PromiseErrorBlock()
                        {
                            @Override
                            public void run(OndagoError error)
                            {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Returns the first non-null match, checking children in the order they were added.
     */
    @Override
    public TYPE findElementById(String id)
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            TYPE dataStreamSource = dataStream.findElementById(id);
            if (dataStreamSource != null)
            {
                return dataStreamSource;
            }
        }

        return null;
    }

    @Override
    public List<TYPE> findElementsInBounds(Location northWest, Location southEast)
    {
        List<TYPE> results = new ArrayList<>();

        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            List<TYPE> dataStreamResults = dataStream.findElementsInBounds(northWest, southEast);
            if (dataStreamResults != null && dataStreamResults.size() > 0)
            {
                results.addAll(dataStreamResults);
            }
        }

        return results;
    }

    @Override
    public TYPE findSuggestion(String hint)
    {
        return null;
    }

    /**
     * inactiveDataStreams is not cleared here, so an id marked inactive stays inactive for any
     * stream added later with that id.
     */
    @Override
    protected void internalUnload()
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            dataStream.unload();
        }

        dataStreams.clear();
        dataByDataStreams.clear();
    }

    /**
     * True only when every child is tile-indexed, and true with no children. isEditable,
     * isSuggestible and isSubscribable combine their children the same way.
     */
    @Override
    public boolean isIndexedByOSMTile()
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (dataStream.isIndexedByOSMTile() == false)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<TYPE> getElementsForOSMTile(int tileX, int tileY, int zoom)
    {
        final List<TYPE> result = new ArrayList<>();

        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            List<TYPE> tileElements = dataStream.getElementsForOSMTile(tileX, tileY, zoom);
            if (tileElements != null && tileElements.size() > 0)
            {
                result.addAll(tileElements);
            }
        }

        return result;
    }

    /**
     * Each child filters the previous child's output, so an element survives only if every child
     * keeps it. Empty or null input returns a new empty list without asking the children.
     */
    @Override
    public List<TYPE> filterElementsForOSMTile(List<TYPE> elements, int tileX, int tileY, int zoom)
    {
        if (elements == null || elements.size() == 0)
        {
            return new ArrayList<>();
        }

        List<TYPE> filteredElements = new ArrayList<>(elements);

        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            filteredElements = dataStream.filterElementsForOSMTile(filteredElements, tileX, tileY, zoom);
        }

        return filteredElements;
    }

    @Override
    public boolean isEditable()
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (dataStream.isEditable() == false)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isSuggestible()
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (dataStream.isSuggestible() == false)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isSubscribable()
    {
        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (dataStream.isSubscribable() == false)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Inactive children, and children that have not emitted yet, add nothing. A new list is
     * emitted on every call, even when it is empty.
     */
    private void update()
    {
        final List<TYPE> updatedData = new ArrayList<TYPE>();

        for (MapDataStream<TYPE> dataStream : dataStreams)
        {
            if (inactiveDataStreams.contains(dataStream.getId()) == false)
            {
                List<TYPE> dataStreamData = dataByDataStreams.get(dataStream);
                if (dataStreamData != null)
                {
                    updatedData.addAll(dataStreamData);
                }
            }
        }

        changeObservable.next(updatedData);
    }
}
