// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker), which no registry here serves:
// a tracker. Its opt-out flag is kept in the SDK preferences, as in the SDK; an opted-out tracker drops every
// request. Other requests wait in a bounded queue: there is no analytics server here, so nothing is sent.
package org.matomo.sdk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class Tracker {

    private static final int MAX_QUEUED_REQUESTS = 1000;

    private final Matomo matomo;
    private final TrackerBuilder config;
    private final Deque<Map<String, String>> queue = new ArrayDeque<>();
    private boolean mOptOut;

    Tracker(Matomo matomo, TrackerBuilder config) {
        this.matomo = matomo;
        this.config = config;
        this.mOptOut = matomo.getPreferences().getBoolean(getOptOutKey(), false);
    }

    private String getOptOutKey() {
        return "tracker." + config.getTrackerName() + ".optout";
    }

    public boolean isOptOut() {
        return mOptOut;
    }

    /** Opting out also drops the requests not sent yet. */
    public void setOptOut(boolean optOut) {
        this.mOptOut = optOut;
        matomo.getPreferences().edit().putBoolean(getOptOutKey(), optOut).apply();
        if (optOut) {
            synchronized (queue) {
                queue.clear();
            }
        }
    }

    public Tracker track(TrackMe trackMe) {
        if (mOptOut) {
            return this;
        }
        trackMe.set("idsite", String.valueOf(config.getSiteId()));
        trackMe.set("rec", "1");
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUED_REQUESTS) {
                queue.removeFirst();
            }
            queue.addLast(trackMe.toMap());
        }
        return this;
    }
}
