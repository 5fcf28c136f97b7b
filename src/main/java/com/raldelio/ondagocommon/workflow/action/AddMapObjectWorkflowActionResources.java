/*
 * Holds the English and French texts that AddMapObjectWorkflowAction uses for default point names,
 * the creation-date summary and the alert shown when no location is available.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.resource.TextResource;

public class AddMapObjectWorkflowActionResources {
    /**
     * CREATION_DATE_SUMMARY holds a single %s that is filled with the formatted date. The other
     * entries are used as they stand, either as names or through the resource manager.
     */
    public static final TextResource
            TERRAIN_REPORT_DEFAULT_NAME = new TextResource("en", "Terrain Report", "fr", "Signalement"),
            EMERGENCY_DEFAULT_NAME = new TextResource("en", "Emergency", "fr", "Urgence"),
            CREATION_DATE_SUMMARY = new TextResource("en", "Created on %s", "fr", "Créé le %s"),
            UNABLE_TO_RETRIEVE_LOCATION_TITLE = new TextResource("en", "Unable to retrive your location.", "fr", "Impossible d'obtenir votre position."),
            UNABLE_TO_RETRIEVE_LOCATION_Message = new TextResource("en", "Please check that your device's GPS is active and that the app has the permission to use it.",
                    "fr", "Veuillez vérifier que le GPS de votre appareil est actif et que l'application a la permission de l'utiliser.");
}
