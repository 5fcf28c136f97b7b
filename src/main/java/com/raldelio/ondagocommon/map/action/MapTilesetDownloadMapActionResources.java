/*
 * Holds the English and French texts that MapTilesetDownloadMapAction looks up through its
 * ResourceManager. The "%s" entries are templates filled through getFormattedString.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapTilesetDownloadMapActionResources {

    /**
     * "%s" receives the resolved tileset name, or MORE_PRECISE_MAP when the tileset has no name.
     */
    public static TextResource DOWNLOAD_AVAILABLE_COLUMN = new TextResource(
            "en", "Download %s to go offline.",
            "fr", "Télécharger %s pour utilisation sans réseau."
    );

    /**
     * "%s" receives a size already formatted with one decimal, such as "12.3".
     */
    public static TextResource DOWNLOAD_SIZE = new TextResource(
            "en", "%s MB",
            "fr", "%s MB"
    );

    /**
     * Used in place of a tileset name when the tileset has none, so it has to read well after
     * "Download" and after "Downloading:".
     */
    public static TextResource MORE_PRECISE_MAP = new TextResource(
            "en", "a more precise map",
            "fr", "une carte plus précise"
    );

    public static TextResource DOWNLOAD_ACTION = new TextResource(
            "en", "Download",
            "fr", "Télécharger"
    );

    /**
     * The trailing space is followed by a newline and then the tileset name in downloadingMessage.
     */
    public static TextResource DOWNLOADING_COLUMN = new TextResource(
            "en", "Downloading: ",
            "fr", "Téléchargement de: "
    );

    public static TextResource COMPLETED = new TextResource(
            "en", "Completed",
            "fr", "Terminé"
    );

    /**
     * Shown only when the install fails with the cancellation error code.
     */
    public static TextResource DOWNLOAD_CANCELLED = new TextResource(
            "en", "Download cancelled.",
            "fr", "Téléchargement annulé."
    );

    public static TextResource ERROR_HAS_OCCURRED_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue."
    );

    /**
     * Used together with ERROR_HAS_OCCURRED_TITLE in the alert shown for every non-cancellation
     * failure.
     */
    public static TextResource ERROR_DOWNLOADING_TILESET = new TextResource(
            "en", "Unable to complete the download. Please verify your network connection and try again.",
            "fr", "Impossible de compléter le téléchargement pour le moment. Veuillez vérifier votre connexion réseau et essayer à nouveau."
    );
}
