// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker), which no registry here serves:
// the fluent builder of tracking requests; only events are used here.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {

        private final String category;
        private final String action;
        private String name;
        private Float value;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EventBuilder value(Float value) {
            this.value = value;
            return this;
        }

        public TrackMe build() {
            if (category == null || action == null) {
                throw new IllegalArgumentException("Event category and action must not be null");
            }
            return new TrackMe()
                    .set("e_c", category)
                    .set("e_a", action)
                    .set("e_n", name)
                    .set("e_v", value != null ? String.valueOf(value) : null);
        }

        public void with(Tracker tracker) {
            tracker.track(build());
        }
    }
}
