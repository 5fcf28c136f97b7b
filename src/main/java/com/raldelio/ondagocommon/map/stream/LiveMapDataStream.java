/*
 * Holds an in-memory list of elements that callers push in with set, add, remove, removeAll or
 * setContent, and publishes that list to subscribers; the stream does no loading, bounds or tile
 * work of its own. Every change goes through update, which emits the whole list on a main
 * observable, either at once or after a 50 ms debounce. The debounce runs on a Timer, which hands
 * the emission back to the main thread through the AsyncManager. Each caller of observeChanges or
 * observeSelectionChanges gets its own observable, fed from the main ones. Elements that are
 * SelectableObjects are watched for changes to their "selected" field, which recompute and publish
 * the selected subset.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.map.model.ElementWithId;
import com.raldelio.ondagocommon.map.model.SelectableObject;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LiveMapDataStream<STREAM_TYPE> extends MapDataStream<STREAM_TYPE> implements MapDataStreamWithActiveStyle {

    private final List<STREAM_TYPE> availableElements;
    private final List<STREAM_TYPE> selectedElements;
    /**
     * Elements grouped per style, kept in step with styles: a style is present in both exactly
     * while its list is non-empty.
     */
    private final Map<NewMapControlStyle, List<STREAM_TYPE>> elementsByStyle;
    /**
     * Styles in order of first use, returned as is by getActiveStyles.
     */
    private final List<NewMapControlStyle> styles;
    private final Observable<List<STREAM_TYPE>> mainChangeObservable;
    private final Observable<List<STREAM_TYPE>> mainSelectionObservable;
    /**
     * Holds one observable per observeChanges call; the list is cleared only by internalUnload.
     */
    private final List<Observable<List<STREAM_TYPE>>> chainedChangeObservables;
    private final List<Observable<List<STREAM_TYPE>>> chainedSelectionObservables;
    private boolean updatePaused;
    /**
     * Set to null by internalUnload and recreated by the next debounced update.
     */
    private Timer updateTimer = new Timer();
    private TimerTask updateTimerTask = null;
    /**
     * Resolvers for the promises of debounced update calls. All of them run together when the
     * pending emission fires, or on unload.
     */
    private final List<Runnable> pendingUpdateResolvers = new ArrayList<>();
    private final boolean immediateUpdate;

    public LiveMapDataStream(final String id,
                             final boolean accumulateData,
                             final boolean immediateUpdate,
                             final Integer timeout,
                             final AsyncManager asyncManager) {
        super(id, timeout, asyncManager);
        this.availableElements = new ArrayList<>();
        this.selectedElements = new ArrayList<>();
        this.elementsByStyle = new HashMap<>();
        this.styles = new ArrayList<>();
        this.immediateUpdate = immediateUpdate;
        this.chainedChangeObservables = new ArrayList<>();
        this.chainedSelectionObservables = new ArrayList<>();

        // The subscriber passes the full current element list, not the emitted argument, to each
        // chained observable before handing the value on.
        this.mainChangeObservable = Observable.defaultObservable(accumulateData);
        this.mainChangeObservable.subscribe(new BaseObserver<List<STREAM_TYPE>>() {
            @Override
            public void next(List<STREAM_TYPE> streamTypes) {
                for(Observable<List<STREAM_TYPE>> chainedObservable : chainedChangeObservables) {
                    chainedObservable.next(availableElements);
                }
                super.next(streamTypes);
            }
        });

        this.mainSelectionObservable = Observable.defaultObservable(false);
        this.mainSelectionObservable.subscribe(new BaseObserver<List<STREAM_TYPE>>() {
            @Override
            public void next(List<STREAM_TYPE> streamTypes) {
                // The copy is made under a lock on selectedElements, and the chained observables
                // then receive this shared list rather than the emitted one.
                synchronized (selectedElements) {
                    selectedElements.clear();
                    selectedElements.addAll(streamTypes);
                }

                for(Observable<List<STREAM_TYPE>> chainedObservable : chainedSelectionObservables) {
                    chainedObservable.next(selectedElements);
                }

                super.next(streamTypes);
            }
        });
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return false;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public void setBounds(Location topLeft, Location bottomRight) {}

    /**
     * Tile and zoom queries are not served: these return null, and the bounds query further down
     * returns an empty list.
     */
    @Override
    public List<STREAM_TYPE> filterElementsForOSMTile(List<STREAM_TYPE> elements, int tileX, int tileY, int zoom) {
        return null;
    }

    @Override
    public List<Float> getZoomStops() {
        return null;
    }

    @Override
    public List<STREAM_TYPE> getElementsForOSMTile(int tileX, int tileY, int zoom) {
        return null;
    }

    @Override
    public void flushCache(boolean shallow) { }

    @Override
    public List<STREAM_TYPE> findElementsInBounds(Location topLeft, Location bottomRight) {
        return new ArrayList<>();
    }

    @Override
    public Observable<List<STREAM_TYPE>> observeChanges() {
        // Each caller gets a fresh observable created with accumulation on. If the main observable
        // accumulates and elements already exist, the current list is pushed at once, so a late
        // subscriber starts from the present state.
        Observable<List<STREAM_TYPE>> observable = Observable.defaultObservable(true);
        this.chainedChangeObservables.add(observable);
        if(this.mainChangeObservable.isAccumulatingData() && this.availableElements.size() > 0) {
            observable.next(this.availableElements);
        }
        return observable;
    }

    @Override
    public Observable<List<STREAM_TYPE>> observeSelectionChanges() {
        // Unlike observeChanges, no current selection is replayed: the first value arrives with
        // the next selection change.
        Observable<List<STREAM_TYPE>> observable = Observable.defaultObservable(true);
        this.chainedSelectionObservables.add(observable);
        return observable;
    }

    @Override
    protected void internalUnload() {
        // The selection observer is detached before clearing, so elements held elsewhere no longer
        // call back into this stream.
        for(STREAM_TYPE element : this.availableElements) {
            if(element instanceof SelectableObject) {
                ((SelectableObject) element).unsubscribe(selectionObserver);
            }
        }
        this.availableElements.clear();
        this.selectedElements.clear();
        this.elementsByStyle.clear();
        this.styles.clear();
        // The timer is cancelled and set to null; update recreates it if the stream is used again.
        if(this.updateTimer != null) {
            this.updateTimer.cancel();
            this.updateTimer = null;
        }
        this.updateTimerTask = null;
        // Runs the resolvers of any debounced update that will now never fire, so their promises
        // still settle.
        resolvePendingUpdates();
        for(Observable<List<STREAM_TYPE>> observable : this.chainedChangeObservables) {
            observable.unsubscribeAll();
        }
        this.chainedChangeObservables.clear();
        for(Observable<List<STREAM_TYPE>> observable : this.chainedSelectionObservables) {
            observable.unsubscribeAll();
        }
        this.chainedSelectionObservables.clear();
    }
    @Override
    public Promise<Void> reload() {
	    // There is nothing to load, so reload resolves at once, while refresh re-emits the current
	    // list through update.
	    return Promise.resolve(null);
    }
	@Override
	public Promise<Void> refresh() {
		return this.update();
	}

    /**
     * Replaces all content under one style. Elements are added without per-element updates, then a
     * single update publishes the result. Null or empty input leaves the stream empty and still
     * emits.
     */
    public void setContent(List<STREAM_TYPE> elements, NewMapControlStyle style) {
        for(STREAM_TYPE element : this.availableElements) {
            if(element instanceof SelectableObject) {
                ((SelectableObject) element).unsubscribe(selectionObserver);
            }
        }
        this.availableElements.clear();
        this.elementsByStyle.clear();
        this.styles.clear();
        if(elements != null && elements.size() > 0) {
            for(STREAM_TYPE element : elements) {
                this.internalAdd(element, style, false);
            }
        }

        this.update();
    }

    private Observer<ObjectData<?,?>> selectionObserver = new BaseObserver<ObjectData<?, ?>>(this) {
        @Override
        public void next(ObjectData<?, ?> objectData) {
            // Only changes to the "selected" field trigger a recount; changes to other fields of
            // an element are ignored.
            if("selected".equals(objectData.getFieldName())) {
                updateSelectionObservable();
            }
        }
    };

    @SuppressWarnings("unused")
    public void set(STREAM_TYPE element) {
        set(element, null);
    }

    @SuppressWarnings("unused")
    public void set(STREAM_TYPE element, NewMapControlStyle style) {
        // Pausing makes removeAll's update do nothing, and resuming without an update leaves add's
        // update as the only emission. Subscribers therefore never see the empty list in between.
        this.pauseObserveChanges();
        this.removeAll();
        this.resumeObserveChanges(false);
        this.add(element, style);
    }

    public void add(STREAM_TYPE element) {
        this.add(element, null);
    }

    public void add(STREAM_TYPE element, NewMapControlStyle style) {
        // Duplicates are not checked, so adding the same element twice stores it twice.
        this.internalAdd(element, style, true);
    }

    public void remove(STREAM_TYPE element) {
        this.internalRemove(element, true);
    }

    public void removeAll() {
        // Always removes the head without updates until the list is empty, and then one update
        // follows.
        while(this.availableElements.size() > 0) {
            this.internalRemove(this.availableElements.get(0), false);
        }
        this.update();
    }

    private void internalAdd(STREAM_TYPE element, NewMapControlStyle style, boolean shouldUpdate) {
        this.availableElements.add(element);
        if(element instanceof SelectableObject) {
            ((SelectableObject) element).subscribe(this.selectionObserver);
        }
        // Elements added without a style are kept in the list but belong to no style group.
        if(style != null) {
            // A style seen for the first time gets a new one-element list and is appended to
            // styles. Matching goes through contains and the HashMap, so it depends on the style's
            // equals.
            if (!this.styles.contains(style)) {
                List<STREAM_TYPE> elementsForStyle = new ArrayList<>();
                elementsForStyle.add(element);
                this.elementsByStyle.put(style, elementsForStyle);
                this.styles.add(style);
            } else {
                List<STREAM_TYPE> elementsForStyle = this.elementsByStyle.get(style);
                if(elementsForStyle != null) {
                    elementsForStyle.add(element);
                }
            }
        }
        if(shouldUpdate) {
            this.update();
        }
    }

    protected void internalRemove(STREAM_TYPE element, boolean shouldUpdate) {
        // The observer is detached even when the element is not in the list; in that case nothing
        // else changes and no update runs.
        if(element instanceof SelectableObject) {
            ((SelectableObject) element).unsubscribe(this.selectionObserver);
        }
        // Only the first occurrence is removed, and only from the first style list that holds it.
        if(this.availableElements.remove(element)) {
            NewMapControlStyle removedStyle = null;
            for(NewMapControlStyle style : this.elementsByStyle.keySet()) {
                List<STREAM_TYPE> elementsForStyle = this.elementsByStyle.get(style);
                if(elementsForStyle != null && elementsForStyle.remove(element)) {
                    // A style whose list becomes empty is recorded here and dropped from both the
                    // map and styles after the loop ends, so the map is not changed while its keys
                    // are being iterated.
                    if(elementsForStyle.size() == 0) {
                        removedStyle = style;
                    }
                    break;
                }
            }

            if(removedStyle != null) {
                this.elementsByStyle.remove(removedStyle);
                this.styles.remove(removedStyle);
            }

            if(shouldUpdate) {
                this.update();
            }
        }
    }

    @Override
    public List<NewMapControlStyle> getActiveStyles() {
        // Returns the live internal list, so callers see later additions and removals.
        return this.styles;
    }

    protected Promise<Void> update() {
        return new Promise<>(promiseCallback -> {
            // While paused, the body does nothing: there is no emission, and this call's promise
            // is not resolved.
            if(!updatePaused) {
                if(immediateUpdate) {
                    // Immediate mode emits synchronously on the calling thread and resolves right
                    // away.
                    this.mainChangeObservable.next(this.availableElements);
                    promiseCallback.resolve(null);
                } else {
                    // A pending update is cancelled, and its promise resolves with the next
                    // emission. Calls within 50 ms of each other therefore collapse into one
                    // emission, for example three quick adds giving one.
                    if(this.updateTimerTask != null) {
                        this.updateTimerTask.cancel();
                        this.updateTimerTask = null;
                        this.updateTimer.cancel();
                        this.updateTimer = new Timer();
                    }
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer thread hands the emission to the main thread, and the
                            // resolvers run only after the list has been emitted.
                            asyncManager.executeOnMainThread(() -> {
                                mainChangeObservable.next(availableElements);
                                updateTimerTask = null;
                                resolvePendingUpdates();
                            });
                        }
                    };
                    if(this.updateTimer == null) {
                        this.updateTimer = new Timer();
                    }
                    if(this.updateTimer != null) {
                        // Every debounced call adds its own resolver, so all callers merged into
                        // one emission are resolved together.
                        this.pendingUpdateResolvers.add(() -> promiseCallback.resolve(null));
                        this.updateTimer.schedule(timerTask, 50);
                        this.updateTimerTask = timerTask;
                    }
                }
            }
        });
    }

    private void resolvePendingUpdates() {
        // The list is copied and cleared first, so a resolver that starts another update adds to
        // the fresh list and is not run in this pass.
        List<Runnable> resolvers = new ArrayList<>(this.pendingUpdateResolvers);
        this.pendingUpdateResolvers.clear();
        for(Runnable resolver : resolvers) {
            resolver.run();
        }
    }

    @Override
    public void pauseObserveChanges() {
        this.updatePaused = true;
    }

    @Override
    public void resumeObserveChanges(boolean shouldUpdate) {
        this.updatePaused = false;
        if(shouldUpdate) {
            this.update();
        }
    }

    protected boolean isObserveChangePaused() {
        return this.updatePaused;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    protected List<STREAM_TYPE> getAvailableElements() {
        return availableElements;
    }

    @Override
    public STREAM_TYPE findSuggestion(String key) {
        return null;
    }

    private void updateSelectionObservable() {
        // Builds the selected subset, in list order, from SelectableObject elements only. The main
        // selection observable then replaces selectedElements with it.
        List<STREAM_TYPE> newSelectedElements = new ArrayList<>();
        for(STREAM_TYPE element : this.availableElements) {
            if(element instanceof SelectableObject) {
                if(((SelectableObject)element).isSelected()) {
                    newSelectedElements.add(element);
                }
            }
        }
        this.mainSelectionObservable.next(newSelectedElements);
    }

    @Override
    public STREAM_TYPE findElementById(String id) {
    	// Scans the list and returns the first ElementWithId whose id matches according to
    	// ObjectUtils.areValuesEqual. Elements of other types are skipped, and null is returned
    	// when none match.
    	for (STREAM_TYPE element : availableElements) {
    		if (element instanceof ElementWithId) {
    			if (ObjectUtils.areValuesEqual(id, ((ElementWithId) element).getId())) {
    				return element;
    			}
    		}
    	}
    	return null;
    }
}
