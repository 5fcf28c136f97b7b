/*
 * Fans GPS location updates out to listeners grouped into sessions keyed by id. Each listener is
 * filed under a time/distance filter built from its config. When a location arrives, every running
 * session offers it to each of its filters, along with the last bearing seen and the clock's time,
 * and notifies only that filter's listeners when it is accepted. While any session exists,
 * updateState subscribes to the GPS manager once permission is granted, and it unsubscribes when
 * none remain. A session is discarded once it has no listeners and is not running.
 */
package com.raldelio.ondagocommon.gps.tracker;

import com.raldelio.ondagocommon.gps.GPSFilter;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.TimeDistanceProfileGPSFilter;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.utils.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalGPSTracker {

    /**
     * These callbacks run synchronously from setRunning and processLocation. A listener should not
     * add or remove tracker listeners inside them, because the maps and lists are being iterated
     * at that moment.
     */
    public interface LocalGPSTrackerSessionListener {
        void handleSessionStarted();
        void handleSessionStopped();
        void handleNewLocation(Location location);
    }

    /**
     * The four thresholds are passed to TimeDistanceProfileGPSFilter in constructor order:
     * distance, heading, time, then milliseconds between points.
     */
    public static final class LocalGPSTrackerConfig {

        private final double minimumDistanceDelta;
        private final double minimumHeadingDelta;
        private final long minimumTimeDelta;
        private final long minimumMillisecondsBetweenPoints;

        public LocalGPSTrackerConfig(double minimumDistanceDelta, double minimumHeadingDelta, long minimumTimeDelta, long minimumMillisecondsBetweenPoints) {
            this.minimumDistanceDelta = minimumDistanceDelta;
            this.minimumHeadingDelta = minimumHeadingDelta;
            this.minimumTimeDelta = minimumTimeDelta;
            this.minimumMillisecondsBetweenPoints = minimumMillisecondsBetweenPoints;
        }

        public double getMinimumDistanceDelta() {
            return minimumDistanceDelta;
        }

        public double getMinimumHeadingDelta() {
            return minimumHeadingDelta;
        }

        public long getMinimumTimeDelta() {
            return minimumTimeDelta;
        }

        public long getMinimumMillisecondsBetweenPoints() {
            return minimumMillisecondsBetweenPoints;
        }
    }

    /**
     * A session is one id plus its listeners grouped by filter, with a running flag. Locations are
     * delivered only while that flag is true.
     */
    private static class LocalGPSTrackerSession {

        private final String id;
        /**
         * addListener builds a new filter on every call. Listeners therefore share one list only
         * if GPSFilter's equals and hashCode treat filters with equal thresholds as the same key;
         * otherwise each listener gets its own entry.
         */
        private Map<GPSFilter, List<LocalGPSTrackerSessionListener>> listenersByGPSFilters;
        private boolean running;

        public LocalGPSTrackerSession(String id) {
            super();
            this.id = id;
            this.listenersByGPSFilters = new HashMap<GPSFilter, List<LocalGPSTrackerSessionListener>>();
            this.running = false;
        }

        public String getId() {
            return id;
        }

        /**
         * This is get-or-create. A missing filter is inserted with an empty list, so the map is
         * never left holding a null value.
         */
        public List<LocalGPSTrackerSessionListener> getListenersForGPSFilter(GPSFilter gpsFilter) {
            List<LocalGPSTrackerSessionListener> listeners = listenersByGPSFilters.get(gpsFilter);
            if (listeners == null) {
                listeners = new ArrayList<LocalGPSTrackerSessionListener>();
                listenersByGPSFilters.put(gpsFilter, listeners);
            }
            return listeners;
        }

        /**
         * Adding the same listener twice stores it twice in the list, so it is notified twice for
         * each accepted location. removeListener's List.remove drops only one of those
         * occurrences.
         */
        public void addListener(LocalGPSTrackerSessionListener l, LocalGPSTrackerConfig config) {
            GPSFilter gpsFilter = new TimeDistanceProfileGPSFilter(config.getMinimumDistanceDelta(),
                    config.getMinimumHeadingDelta(), config.getMinimumTimeDelta(), config.getMinimumMillisecondsBetweenPoints());
            List<LocalGPSTrackerSessionListener> listeners = getListenersForGPSFilter(gpsFilter);
            listeners.add(l);
        }

        /**
         * Emptied filters are collected first and removed after the loop, because removing map
         * keys during keySet iteration would throw ConcurrentModificationException.
         */
        public void removeListener(LocalGPSTrackerSessionListener l) {
            List<GPSFilter> gpsFiltersForRemoval = new ArrayList<>();
            Iterator<GPSFilter> filterIterator = listenersByGPSFilters.keySet().iterator();
            while (filterIterator.hasNext()) {
                GPSFilter filter = filterIterator.next();
                List<LocalGPSTrackerSessionListener> listeners = listenersByGPSFilters.get(filter);
                listeners.remove(l);
                if (listeners.size() == 0) {
                    gpsFiltersForRemoval.add(filter);
                }
            }
            for (GPSFilter filterForRemoval : gpsFiltersForRemoval) {
                listenersByGPSFilters.remove(filterForRemoval);
            }
        }

        /**
         * A stopped session that still has listeners is kept, so it can be started again later by
         * id.
         */
        public boolean canBeRemoved() {
            return listenersByGPSFilters.isEmpty() && !isRunning();
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Every listener is notified on each call, even when the flag does not change. For
         * example, re-adding a listener with running=true to a running session sends
         * handleSessionStarted to all existing listeners again.
         */
        public void setRunning(boolean running) {
            this.running = running;
            Iterator<List<LocalGPSTrackerSessionListener>> i = listenersByGPSFilters.values().iterator();
            while (i.hasNext()) {
                List<LocalGPSTrackerSessionListener> listeners = i.next();
                for (LocalGPSTrackerSessionListener l : listeners) {
                    if (running) {
                        l.handleSessionStarted();
                    } else {
                        l.handleSessionStopped();
                    }
                }
            }
        }

        /**
         * Each filter decides independently whether to accept the location. One location can
         * therefore reach listeners under some filters and be withheld from others in the same
         * session.
         */
        public void processLocation(Location location, double bearing, long timestamp) {
            Iterator<GPSFilter> i = listenersByGPSFilters.keySet().iterator();
            while (i.hasNext()) {
                GPSFilter filter = i.next();
                if (filter.isValid(location, bearing, timestamp)) {
                    List<LocalGPSTrackerSessionListener> listeners = listenersByGPSFilters.get(filter);
                    for (LocalGPSTrackerSessionListener l : listeners) {
                        l.handleNewLocation(location);
                    }
                }
            }
        }
    }

    private final SettingsManager settingsManager;

    private final GPSManager gpsManager;
    private final Clock clock;

    private final Map<String, LocalGPSTrackerSession> sessionsById = new HashMap<>();

    /**
     * This holds the last bearing from the orientation listener. It stays 0 until the first
     * bearing arrives and is attached to every processed location.
     */
    private double currentHeading = 0;

    private final GPSManager.GPSManagerLocationListener locationListener = new GPSManager.GPSManagerLocationListener() {
        @Override
        public void handleNewLocationReceived(Location location, double altitude, double horizontalAccuracy, boolean isVector) {
            processReceivedLocation(location, currentHeading);
        }

        @Override
        public void handleGPSAvailability(boolean available) {
        }
    };

    private final GPSManager.GPSManagerOrientationListener orientationListener = new GPSManager.GPSManagerOrientationListener() {

        @Override
        public void handleNewHeadingReceived(double heading, double accuracy) {
        }

        // The parameter shadows the field, which is why the assignment qualifies the field with
        // LocalGPSTracker.this.
        @Override
        public void handleNewBearingReceived(double currentHeading, double accuracy) {
            LocalGPSTracker.this.currentHeading = currentHeading;
        }
    };

    public LocalGPSTracker(SettingsManager settingsManager, GPSManager gpsManager, Clock clock) {
        this.settingsManager = settingsManager;
        this.gpsManager = gpsManager;
        this.clock = clock;
    }

    public LocalGPSTrackerConfig defaultConfig() {
        // In constructor order these are distance 15, heading 5, time 15 and 1000 milliseconds
        // between points.
        return new LocalGPSTrackerConfig(15, 5, 15, 1000);
    }

    public LocalGPSTrackerConfig backTraceConfig() {
        return defaultConfig();
    }

    public int getBackTraceDotLength() {
        return settingsManager.getGPSTrackerBacktraceDotsLength();
    }

    public void setBackTraceDotLength(int length) {
        // The setting is persisted immediately rather than left for a later save.
        settingsManager.setGPSTrackerBacktraceDotsLength(length);
        settingsManager.saveValues();
    }

    public boolean isTrackerSessionRunning(String id) {
        if (id != null) {
            LocalGPSTrackerSession session = sessionsById.get(id);
            return session != null && session.isRunning();
        }
        return false;
    }

    /**
     * Only existing sessions are affected. An unknown id is ignored, since sessions are created
     * only by addTrackerSessionListener.
     */
    public void startTrackerSession(String id) {
        if (id != null) {
            LocalGPSTrackerSession session = sessionsById.get(id);
            if (session != null) {
                session.setRunning(true);
                updateState();
            }
        }
    }

    public void stopTrackerSession(String id) {
        if (id != null) {
            LocalGPSTrackerSession session = sessionsById.get(id);
            if (session != null) {
                session.setRunning(false);
                // A session that still has listeners stays in the map while stopped. updateState
                // then unsubscribes from GPS only if this was the last session.
                if (session.canBeRemoved()) {
                    sessionsById.remove(id);
                }
                updateState();
            }
        }
    }

    /**
     * This unsubscribes from GPS but leaves sessions and their flags untouched.
     * resumeTrackerSessions re-subscribes through updateState if any sessions remain.
     */
    public void pauseTrackerSessions() {
        gpsManager.removeOrientationListener(orientationListener);
        gpsManager.removeLocationListener(locationListener);
    }

    public void resumeTrackerSessions() {
        updateState();
    }

    public void addTrackerSessionListener(String id, LocalGPSTrackerSessionListener l, LocalGPSTrackerConfig config, boolean running) {
        if (l != null && config != null) {
            // A null id is not rejected here, and the HashMap accepts it as a key.
            // isTrackerSessionRunning, startTrackerSession and stopTrackerSession, however, all
            // ignore null ids.
            LocalGPSTrackerSession session = sessionsById.get(id);
            if (session == null) {
                session = new LocalGPSTrackerSession(id);
                sessionsById.put(id, session);
            }
            session.addListener(l, config);
            // The flag applies to the whole session, so it can start or stop listeners that were
            // added earlier.
            session.setRunning(running);
            updateState();
        }
    }

    public void removeTrackerSessionListener(LocalGPSTrackerSessionListener l) {
        if (l != null) {
            // The listener is removed from every session. Ids of sessions left empty and stopped
            // are collected and removed after the loop to avoid modifying the map while iterating
            // its keys.
            List<String> sessionsForRemoval = new ArrayList<>();
            for (String id : sessionsById.keySet()) {
                LocalGPSTrackerSession session = sessionsById.get(id);
                session.removeListener(l);
                if (session.canBeRemoved()) {
                    sessionsForRemoval.add(id);
                }
            }
            for (String id : sessionsForRemoval) {
                sessionsById.remove(id);
            }
            updateState();
        }
    }

    private void updateState() {
        // Subscription depends on whether any session exists, not on whether any is running. A map
        // with only stopped sessions still keeps GPS listeners attached.
        if (sessionsById.size() > 0) {
            // Subscribing happens asynchronously in the callback and only when permission is
            // granted. Each call made while sessions exist asks again and re-adds both listeners,
            // and the navigate-to-settings path does nothing.
            gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                @Override
                public void handleDone(boolean granted, GPSManager.GPSAccessPermission gpsAccessPermission) {
                    if (granted) {
                        gpsManager.addOrientationListener(orientationListener);
                        gpsManager.addLocationListener(locationListener, GPSManager.GPSAccuracy.MEDIUM);
                    }
                }

                @Override
                public void handleNavigateToAppSettings() {
                }
            });
        } else {
            gpsManager.removeOrientationListener(orientationListener);
            gpsManager.removeLocationListener(locationListener);
        }
    }

    private void processReceivedLocation(Location location, double bearing) {
        // The time is read once, so every session and filter judges this location against the same
        // timestamp.
        final long currentTimeMillis = clock.currentTimeMillis();
        Iterator<LocalGPSTrackerSession> i = sessionsById.values().iterator();
        while (i.hasNext()) {
            LocalGPSTrackerSession session = i.next();
            if (session.isRunning()) {
                session.processLocation(location, bearing, currentTimeMillis);
            }
        }
    }
}
