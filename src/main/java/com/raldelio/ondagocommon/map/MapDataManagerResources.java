/*
 * Holds bilingual English and French message constants for failures and fallbacks when loading
 * trail statuses and map items. Each constant is a TextResource built from language-code and text
 * pairs.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapDataManagerResources {

    /**
     * Title-length message for when trail statuses cannot be loaded at all.
     */
    public static final TextResource UNABLE_TO_RETRIEVE_TRAIL_STATUS_TITLE = new TextResource(
            "en", "Unable to load trail statuses.",
            "fr", "Impossible de charger le statut des sentiers.");


    /**
     * Shown when a status update fails; it points the user to a manual update from the legend
     * panel.
     */
    public static final TextResource ERROR_OCCURRED_WHILE_LOADING_REFRESH_STATUS_IN_LAYERS_PANEL = new TextResource(
            "en", "An error occurred while updating trail statuses. Please check your network connection and try manually updating in the legend panel.",
            "fr", "Une erreur est survenue lors de la mise à jour des statuts de sentier. Veuillez vérifier votre connexion réseau et tenter une mise à jour manuelle dans le panneau de légende." );

    /**
     * For the case where the locally saved statuses are expired and the server cannot be reached.
     */
    public static final TextResource LOCAL_VERSION_OF_TRAIL_STATUS_HAS_EXPIRED = new TextResource(
            "en", "The trail statuses saved on your devices are no longer valid and we are currently unable to access the server to update them. Please check your network connection and try a manual update through the legend panel.",
            "fr", "Les statuts de sentier sauvegardés sur votre appareil ont expiré et nous ne sommes pas en mesure de contacter le serveur pour les mettre à jour. Veuillez vérifier votre connexion réseau et rafraîchissez les statuts manuellement via le panneau de légende." );

    /**
     * Warns that the statuses shown come from the local copy and may be outdated.
     */
    public static final TextResource LOCALLY_SAVED_TRAIL_STATUS_USED = new TextResource(
            "en", "The trail statuses currently displayed on the map originate from the last time you opened the app with a network connection and may not be up to date. To ensure you have an up-to-date version, please proceed with a manual update through the legend panel.",
            "fr", "Les statuts de sentiers présentement affichés sur la carte proviennent de la dernière ouverture de l’app où vous aviez accès à Internet et peuvent donc ne pas être à jour. Pour vous assurer d’avoir une version à jour, veuillez faire une mise à jour manuelle via la panneau de légende." );

    /**
     * Shown when a requested map item cannot be found.
     */
    public static final TextResource UNABLE_TO_FIND_MAP_ELEMENT = new TextResource(
            "en", "Unable to locate the item.",
            "fr", "Impossible de trouver l'élément." );
}
