/*
 * English and French texts for the map object list: labels for my activities and saved routes, and
 * the search bar hint.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectListResources {

    public static final TextResource MY_ACTIVITIES = new TextResource("en", "My activities",
            "fr", "Mes activités");
    public static final TextResource SAVED_ROUTES = new TextResource("en", "Saved routes",
            "fr", "Itinéraires sauvegardées");
    public static final TextResource SEARCH_BAR_HINT = new TextResource("en", "Search",
            "fr", "Rechercher");

}
