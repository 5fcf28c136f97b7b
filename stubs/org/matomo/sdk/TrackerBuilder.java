// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker), which no registry here serves:
// the configuration of a tracker: the Matomo API URL, the site id and the tracker name.
package org.matomo.sdk;

public class TrackerBuilder {

    private final String apiUrl;
    private final int siteId;
    private final String trackerName;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId, "Default Tracker");
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(matomo, this);
    }

    int getSiteId() {
        return siteId;
    }

    String getTrackerName() {
        return trackerName;
    }
}
