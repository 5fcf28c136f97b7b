/*
 * English and French texts for map object rows: the distance template, whose %s takes a formatted
 * distance, and the middle switch label.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectCellResources {

    public static final TextResource DISTANCE = new TextResource("en", "At %s (as crow flies)",
            "fr", "À %s (à vol d'oiseau)");
    public static final TextResource MIDDLE_SWITCH = new TextResource("en", "1+",
            "fr", "1+");
}
