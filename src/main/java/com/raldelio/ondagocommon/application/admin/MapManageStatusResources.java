/*
 * English and French texts for the manage status screen: MapManageStatusController shows NO_POI or
 * NO_TRAIL when the map has no objects, and the two error texts when saving a status fails.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * The resources to translate for this controller
 */
public class MapManageStatusResources {

    /**
     * NO_POI wins when both the POI and trail flags are set.
     */
    public static TextResource NO_POI = new TextResource("en", "No point of interest.", "fr", "Aucun point d'intérêt.");
    public static TextResource NO_TRAIL = new TextResource("en", "No trail.", "fr", "Aucun sentier.");
    public static TextResource NONE = new TextResource("en", "None", "fr", "Aucun");
    public static TextResource ERROR_OCCURRED = new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
    public static TextResource ERROR_SAVING_MAP_OBJECT_STATUS = new TextResource("en", "Unable to save new status for the moment. Please check your network connection and try again.", "fr", "Impossible de sauvegarder le nouveau statut pour le moment. Vérifiez votre connexion réseau et essayez à nouveau.");
}
