/*
 * Waypoint cell texts in English and French: the map prompt shown when a cell has no name, and the
 * fallback name used when the name is empty in the display language.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.resource.TextResource;

public class WaypointCellResources {
    public static final TextResource CLICK_ON_THE_MAP = new TextResource("en", "Click on the map...",
                                                                         "fr", "Cliquez sur la carte...");

    public static final TextResource DEFAULT_WAYPOINT_NAME = new TextResource("en", "Waypoint", "fr", "Waypoint");
}
