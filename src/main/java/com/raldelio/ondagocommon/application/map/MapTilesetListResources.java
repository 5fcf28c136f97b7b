/*
 * English and French text for the list of downloaded offline maps: headings, buttons, the delete
 * confirmation and a generic error alert. Each constant pairs an "en" text with an "fr" text, in
 * the same order as in the other resource classes.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapTilesetListResources {
    public static final TextResource DOWNLOADED_MAPS_LABEL = new TextResource("en", "Downloaded Offline Maps", "fr", "Cartes hors lignes téléchargées");
    public static final TextResource NO_DOWNLOADED_MAPS_LABEL = new TextResource("en", "No maps downloaded.", "fr", "Aucune carte téléchargée.");
    public static final TextResource CLOSE_BUTTON = new TextResource("en", "Close", "fr", "Fermer");
    public static final TextResource DOWNLOAD_NEW_TILESET_BUTTON = new TextResource("en", "Download New Map", "fr", "Télécharger une nouvelle carte");
    public static final TextResource DELETE_BUTTON = new TextResource("en", "Delete", "fr", "Supprimer");
    /**
     * Fallback label for a stored offline map that has no title of its own.
     */
    public static final TextResource UNNAMED_TILESET = new TextResource("en", "Unnamed offline map", "fr", "Carte hors ligne sans nom");
    /**
     * Confirmation question asked before an offline map is deleted.
     */
    public static final TextResource ARE_YOU_SURE_YOU_WANT_TO_DELETE = new TextResource("en", "Are you sure you want to delete this offline map?", "fr", "Êtes-vous certain de vouloir supprimer cette carte hors ligne ?");

    /**
     * The error title and message form one alert, with the message telling the user to retry.
     */
    public static final TextResource ERROR_TITLE = new TextResource("en", "An unexpected error has occured.", "fr", "Une erreur est survenue.");
    public static final TextResource ERROR_MESSAGE = new TextResource("en", "Please try again and if the error persists, contact our technical support.", "fr", "Veuillez essayer à nouveau. Si l'erreur persiste, contactez notre support technique.");
}
