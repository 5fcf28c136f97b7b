/*
 * Holds the localized texts for the detail screen. Each is a TextResource built from alternating
 * language-code and text pairs, here English and French, and the controller turns them into
 * strings through ResourceManager.getString.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.resource.TextResource;

public class BasicDetailResources {
    public static final TextResource SAVE_BUTTON = new TextResource(
            "en", "Save",
            "fr", "Sauvegarder"
    );
    public static final TextResource DELETE_BUTTON = new TextResource(
            "en", "Delete",
            "fr", "Supprimer"
    );
    public static final TextResource CANCEL_BUTTON = new TextResource(
            "en", "Cancel",
            "fr", "Annuler"
    );
    public static final TextResource SCANNER_BUTTON = new TextResource(
            "en", "Scan",
            "fr", "Numériser"
    );
    public static final TextResource ERROR_INVALID_FORM_TITLE = new TextResource(
            "en", "Invalid form.",
            "fr", "Formulaire invalide."
    );
    public static final TextResource ERROR_INVALID_FORM_MESSAGE = new TextResource(
            "en", "The form is missing information or is incomplete. Please check the input data.",
            "fr", "Le formulaire est incomplet. Veuillez vérifier les données entrées."
    );
    /**
     * Title of every error alert that BasicDetailController shows.
     */
    public static final TextResource AN_ERROR_HAS_OCCURRED_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue."
    );
    /**
     * Message shown with that title whenever the controller has no error detail of its own to
     * show.
     */
    public static final TextResource UNEXPECTED_ERROR_MESSAGE = new TextResource(
            "en", "Please verify your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau."
    );
    public static final TextResource DISCARD_CHANGES_TITLE = new TextResource(
            "en", "Are you sure you want to discard all the changes ? ",
            "fr", "Êtes-vous sûr de vouloir annuler toutes les modifications ?"
    );
}
