// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker), which no registry here serves:
// one tracking request: its query parameters.
package org.matomo.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackMe {

    private final Map<String, String> values = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    Map<String, String> toMap() {
        return new LinkedHashMap<>(values);
    }
}
