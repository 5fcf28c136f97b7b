/*
 * Holds English and French text resources for the loading, last-updated and error messages of
 * trail status map streams. Both update messages are format strings with a single %s slot, filled
 * with an elapsed duration or a date.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapDataStreamResources {

    public static final TextResource LOADING_TRAIL_STATUS = new TextResource("en", "Loading trails status...", "fr", "Chargement de l'état des sentiers...");

    public static final TextResource UPDATED_X_AGO = new TextResource("en", "Updated %s ago.", "fr", "Mis à jour il y a %s.");

    public static final TextResource UPDATED_AT = new TextResource("en", "Last updated on %s", "fr", "Dernière mise à jour le %s");

    public static final TextResource ERROR_UNABLE_TO_LOAD_MAP_OBJECT_STATUS = new TextResource("en", "Unable to load trails status.", "fr", "Une erreur s'est produite lors du chargement de l'état des sentiers.");

}
