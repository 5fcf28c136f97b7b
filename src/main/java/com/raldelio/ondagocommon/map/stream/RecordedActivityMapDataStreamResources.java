/*
 * Defines the English and French text that the map data stream resolves and passes to each
 * recorded-activity map element it creates.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.resource.TextResource;

public class RecordedActivityMapDataStreamResources {

    public static TextResource UNNAMED_ACTIVITY = new TextResource(
        "en", "Unnamed Activity",
        "fr", "Activit\u00e9 sans nom"
    );

}
