/*
 * Holds the English and French labels and messages for the status template edit form, each
 * resolved to the current language through ResourceManager.getString.
 */
package com.raldelio.ondagocommon.application.admin;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectStatusTemplateEditResources {

    public static final TextResource NAME_LABEL = new TextResource("en", "Name", "fr", "Nom");
    public static final TextResource NAME_PLACE_HOLDER = new TextResource("en", "Status name", "fr", "Nom du statut");
    public static final TextResource TRAIL_COLOR_LABEL = new TextResource("en", "Color", "fr", "Couleur");
    public static final TextResource NEW_STATUS_TITLE = new TextResource("en", "New Status", "fr", "Nouveau statut");
    /**
     * Text the color selector shows while no trail color is chosen.
     */
    public static final TextResource NO_COLOR_SELECTED_LABEL = new TextResource("en", "None", "fr", "Aucune");

    public static final TextResource COLOR_PICKER_TITLE =
            new TextResource("en", "Select a color", "fr", "Sélectionnez une couleur");

    /**
     * Returned by deleteConfirmationMessage and shown before a delete goes ahead.
     */
    public static final TextResource DELETE_CONFIRMATION =
            new TextResource("en", "Are you sure you want to delete this status?", "fr", "Voulez-vous vraiment supprimer ce statut ?");

    /**
     * Used both when setup gets a null publisher id and when a load succeeds but returns no
     * template.
     */
    public static final TextResource MAP_OBJECT_STATUS_TEMPLATE_NOT_FOUND = new TextResource(
            "en", "This status has not been found.", "fr", "Ce statut n'a pas été trouvé.");

    /**
     * Used when the service reports a failure while loading an existing template.
     */
    public static final TextResource ERROR_OCCURRED_WHILE_LOADING = new TextResource("en",
            "An error has occurred. Check your network connection and try again.",
            "fr", "Une erreur est survenue. Veuillez vérifier votre connexion réseau et ré-essayer.");
}
