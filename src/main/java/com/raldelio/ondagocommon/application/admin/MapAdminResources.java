/*
 * English and French texts for the map admin screens, each given as language code and text pairs;
 * BaseMapAdminController shows the two error texts whenever the bundle, item or map cannot be
 * loaded.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 *
 * Contains all the resources that need to be translated for the MapAdminView
 */
@SuppressWarnings("WeakerAccess")
public class MapAdminResources {

    public static final TextResource STATUS_HEADER = new TextResource("en", "Status", "fr", "Statuts");
    public static final TextResource TRAIL_STATUS_ROW = new TextResource("en", "Trails", "fr", "Sentiers");
    public static final TextResource POI_STATUS_ROW = new TextResource("en", "Points of interest", "fr", "Points d'intérêt");

    /**
     * Read only when opening message administration is enabled, which BaseMapAdminController's
     * setup always sets to false.
     */
    public static final TextResource MAP_OPENING_MESSAGES_HEADER = new TextResource("en", "Opening Messages", "fr", "Messages d'ouverture");

    public static final TextResource ERROR_LOADING_CONTENT_TITLE = new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
    public static final TextResource ERROR_LOADING_CONTENT_MESSAGE = new TextResource("en", "If the problem persists, please contact technical support.", "fr", "Si le problème persiste, veuillez contacter le support technique.");
}
