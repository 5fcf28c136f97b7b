/*
 * Base class for a map data source that holds a load state, publishes changes to it and can reload
 * itself on a fixed interval. A java.util.Timer started from the constructor ticks once a second.
 * Once the interval has elapsed it hands reload() to the AsyncManager. Ticks are skipped while the
 * stream is loading or refresh is paused. Subclasses supply querying, observation and loading
 * through the abstract methods, and report progress via setState, which observeState subscribers
 * receive; unload() stops the timer before calling the subclass cleanup.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MapDataStream<TYPE> {

    public enum State {
        IDLE,
        LOADING,
        ERROR
    }

    /**
     * Immutable pair of a State and an optional message; equality covers both fields, so setState
     * can skip republishing an unchanged state.
     */
    public static class MapDataStreamState {

        private final State state;
        private final MultiValue<String> message;

        public MapDataStreamState(State state, MultiValue<String> message) {
            this.state = state;
            this.message = message;
        }

        public State getState() {
            return state;
        }

        public MultiValue<String> getMessage() {
            return message;
        }

        /**
         * Combines both fields with the usual 31 multiplier, counting a null message as 0, which
         * keeps it consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((message == null) ? 0 : message.hashCode());
            result = prime * result + ((state == null) ? 0 : state.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            MapDataStreamState other = (MapDataStreamState) obj;
            if (message == null) {
                if (other.message != null) return false;
            } else if (!message.equals(other.message)) return false;
            // Enum constants are singletons, so an identity comparison is enough here.
            if (state != other.state) return false;
            return true;
        }
    }

    private final String id;
    private String displayName;

    /**
     * Starts as IDLE with no message and is only ever replaced, never mutated, by setState.
     */
    private MapDataStreamState state;

    private Observable<MapDataStreamState> stateObservable;

    protected final AsyncManager asyncManager;

    /**
     * Wall-clock milliseconds of the last scheduled reload, or of timer start; read and written
     * from the timer thread.
     */
    private long lastRefreshTimestamp = 0;
    private Integer refreshIntervalInSeconds;
    private Boolean isReloading = false;
    private final Object reloadLock = new Object();

    /**
     * Checked on every timer tick; while true, ticks return at once but the timer keeps running.
     */
    private boolean refreshPaused;

    private Timer refreshTimer;

    /**
     * Starts the refresh timer before any subclass constructor body runs; the first tick does not
     * reload because lastRefreshTimestamp has just been set.
     */
    public MapDataStream(String id, Integer refreshIntervalInSeconds, AsyncManager asyncManager) {
        this.id = id;
        this.state = new MapDataStreamState(State.IDLE, null);
        this.asyncManager = asyncManager;
        startRefreshTimer(refreshIntervalInSeconds);
    }

    /**
     * Null or non-positive intervals do nothing and leave any existing timer running; otherwise
     * the previous timer is replaced and the elapsed-time count restarts from now.
     */
    protected void startRefreshTimer(Integer refreshIntervalInSeconds) {
        if (refreshIntervalInSeconds != null && refreshIntervalInSeconds > 0) {
            stopRefreshTimer();
            this.refreshIntervalInSeconds = refreshIntervalInSeconds;
            lastRefreshTimestamp = System.currentTimeMillis();
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {

                final public void run() {
                    // Ticks are skipped while a load is in progress, so a slow load never gets a
                    // second reload stacked on top of it.
                    final MapDataStreamState state = getState();
                    if (state == null || State.LOADING.equals(state.state) || refreshPaused)
                        return;
                    final long currentTime = System.currentTimeMillis();
                    // The long multiplier keeps large intervals from overflowing int. With an
                    // interval of 30, the reload fires on the first tick at least 30000 ms after
                    // the last refresh, so reloads come about 30 to 31 seconds apart.
                    if ((currentTime - lastRefreshTimestamp) >= (MapDataStream.this.refreshIntervalInSeconds * 1000L)) {
                        asyncManager.executeOnce(new AsyncManagerTask() {
                            protected void doExecute() {
                                reload();
                            }
                        });
                        // The timestamp advances when reload is handed off, not when it finishes;
                        // the LOADING check above covers the gap.
                        lastRefreshTimestamp = currentTime;
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Also clears the stored interval, so a stopped stream keeps no interval until
     * startRefreshTimer is called again.
     */
    protected void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshIntervalInSeconds = null;
        }
    }

    public abstract boolean isEditable();

    public abstract boolean isSuggestible();
    public abstract TYPE findSuggestion(String query);

    public abstract boolean isSubscribable();

    public abstract void setBounds(Location topLeft, Location bottomRight);

    public abstract TYPE findElementById(String id);

    public abstract List<TYPE> findElementsInBounds(Location topLeft, Location bottomRight);

    public abstract Observable<List<TYPE>> observeChanges();

    public abstract Observable<List<TYPE>> observeSelectionChanges();

    public abstract void pauseObserveChanges();

    public abstract void resumeObserveChanges(boolean update);

    public abstract boolean isIndexedByOSMTile();

    public abstract List<TYPE> getElementsForOSMTile(int tileX, int tileY, int zoom);

    public abstract List<TYPE> filterElementsForOSMTile(List<TYPE> elements, int tileX, int tileY, int zoom);

    public abstract List<Float> getZoomStops();

    public abstract Promise<Void> refresh();

    public abstract Promise<Void> reload();

    public abstract void flushCache(boolean disconnectedMode);

    /**
     * Subclasses return true to ask for a refresh after a shape is edited; the base answer is no.
     */
    public boolean mustRefreshOnShapeEdition() {
        return false;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public MapDataStreamState getState() {
        return state;
    }

    /**
     * Publishes only if the new state differs in state or message from the current one. The
     * observable is created on first need, so setState and observeState share one instance.
     */
    protected void setState(State state, MultiValue<String> message) {
        MapDataStreamState newState = new MapDataStreamState(state, message);
        if (!ObjectUtils.areValuesEqual(newState, this.state)) {
            this.state = newState;
            if (stateObservable == null) {
                stateObservable = Observable.defaultObservable(false);
            }
            stateObservable.next(this.state);
        }
    }

    /**
     * Returns the same observable instance that setState publishes on, creating it on the first
     * call.
     */
    public Observable<MapDataStreamState> observeState() {
        if (stateObservable == null) {
            stateObservable = Observable.defaultObservable(false);
        }
        return stateObservable;
    }

    /**
     * Stops the timer first so no tick can start a reload during subclass cleanup.
     */
    public void unload() {
        stopRefreshTimer();
        internalUnload();
    }

    protected abstract void internalUnload();

    /**
     * Pausing leaves lastRefreshTimestamp unchanged, so after resumeRefresh a reload can fire on
     * the very next tick if the interval has already passed.
     */
    public void pauseRefresh() {
        this.refreshPaused = true;
    }
    public void resumeRefresh() {
        this.refreshPaused = false;
    }
}
