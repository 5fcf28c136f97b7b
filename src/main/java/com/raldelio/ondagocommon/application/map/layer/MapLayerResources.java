/*
 * Holds the English and French texts used by the map layer list: a status heading, the last-update
 * label, the refresh button title, and the texts for the unexpected-error and no-internet alerts.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.resource.TextResource;

@SuppressWarnings("SpellCheckingInspection")
public class MapLayerResources {

    public static final TextResource TRAIL_STATUS = new TextResource("en", "Trails Status", "fr", "État des sentiers");
    /**
     * The %s receives the duration formatted by the list controller, i.e. the time since the last
     * data refresh.
     */
    public static final TextResource TRAIL_STATUS_LAST_UPDATE = new TextResource("en", "Data updated %s ago.", "fr", "Les données ont été mises à jour il y a %s.");
    /**
     * Shown instead of the last-update text when no positive timestamp is known.
     */
    public static final TextResource TRAIL_STATUS_UPDATED = new TextResource("en", "Trail status updated.", "fr", "L'état des sentiers à été mis à jour.");
    public static final TextResource UPDATE_STATUS = new TextResource("en", "Refresh data", "fr", "Rafraichir les données");
    public static final TextResource UNEXPECTED_ERROR_TITLE = new TextResource("en", "An unexpected error occurred", "fr", "Une erreur innatendue est survenue");
    public static final TextResource UNEXPECTED_ERROR_MESSAGE = new TextResource("en", "Please check your network connection and try again.", "fr", "Veuillez vérifier votre connexion réseau et ré-essayer.");
    /**
     * Used when the network check reports no connection before a refresh.
     */
    public static final TextResource DATA_REFRESH_NO_INTERNET_TITLE = new TextResource("en", "No internet connection", "fr", "Pas de connexion Internet");
    public static final TextResource DATA_REFRESH_NO_INTERNET_MESSAGE = new TextResource("en", "Please check your network connection and try again.", "fr", "Veuillez vérifier votre connexion réseau et ré-essayer.");

}
