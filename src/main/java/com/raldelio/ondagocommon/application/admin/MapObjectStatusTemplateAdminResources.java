/*
 * Holds the English and French texts for the status template list screen, each resolved to the
 * current language by ResourceManager.getString.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectStatusTemplateAdminResources {
    public static final TextResource TITLE = new TextResource("en", "Status", "fr", "Statuts");
    public static final TextResource TRAILS_SECTION = new TextResource("en", "Trails", "fr", "Sentiers");
    public static final TextResource POI_SECTION = new TextResource("en", "Points of interest", "fr", "Points d'intérêt");
    /**
     * Shown under a section header when no template of that type exists.
     */
    public static final TextResource NO_STATUS_DEFINED = new TextResource("en", "No status defined.", "fr", "Aucun statut créé.");
    /**
     * Shown as the only row when setup receives a null publisher id.
     */
    public static final TextResource UNEXPECTED_ERROR_ROW = new TextResource(
            "en", "An unexpected error occurred. Please try re-open this screen.",
            "fr", "Une erreur est survenue. Veuillez essayer d'ouvrir cet écran à nouveau pour le résoudre.");

    /**
     * Shown as the only row when the service reports a failure while loading the templates.
     */
    public static final TextResource UNABLE_TO_LOAD_STATUS_TEMPLATES = new TextResource(
            "en", "Unable to load status. Please verify your network connection and try again.",
            "fr", "Impossible de charger les statuts. Veuillez vérifier votre connextion réseau et essayer à nouveau.");
}
