/*
 * Collects the localized labels and image names used by map specs built from a map bundle: the
 * trail status error text, names and icons for the shared-location and recorded-activity groups,
 * and names for the trail and distance marker categories.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.resource.TextResource;

public class FromOMBMapSpecResources {
    public static final TextResource UNABLE_TO_LOAD_TRAIL_STATUS = new TextResource("en", "Unable to load trail status.", "fr", "Impossible de charger le statut des sentiers.");

    public static final TextResource SHARED_LOCATIONS = new TextResource("en", "Shared Locations", "fr", "Positions partagées");
    /**
     * This is the only text resource here given a leading key ("recordedActivities") before its
     * language and text pairs.
     */
    public static final TextResource RECORDED_ACTIVITIES = new TextResource("recordedActivities", "en", "Recorded Activities", "fr", "Activités sauvegardées");

    /**
     * Image resources are identified only by a name string.
     */
    public static final ImageResource SHARED_LOCATIONS_ICON = new ImageResource("shareLocationIcon");
    public static final ImageResource RECORDED_ACTIVITIES_ICON = new ImageResource("recordedActivityIcon");

    public static final TextResource TRAIL_MARKERS = new TextResource("en", "Trail Markers", "fr", "Marqueurs de sentiers");
    public static final TextResource DISTANCE_MARKERS = new TextResource("en", "Distance Markers", "fr", "Marqueurs de distance");
}
