/*
 * Shared localized text constants that BaseFormController uses for its language selector title,
 * its save and delete buttons and its error alerts. Each constant is a TextResource built from
 * language-code and text pairs, here English and French.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Class to store the translations of common texts needed by the {@link BaseFormController} class.
 */
public class BaseFormResources {

    /**
     * Title given to the language selector, which BaseFormController shows only for multilingual
     * forms.
     */
    public static final TextResource SELECT_LANGUAGE = new TextResource(
            "en", "Select language",
            "fr", "Sélectionnez un langage");

    public static final TextResource SAVE_BUTTON = new TextResource(
            "en", "SAVE",
            "fr", "SAUVEGARDER");

    public static final TextResource DELETE_BUTTON = new TextResource(
            "en", "DELETE",
            "fr", "SUPPRIMER");

    public static final TextResource ERROR_PLEASE_PROVIDE_ALL_VALUES_TITLE = new TextResource(
            "en", "Unable to save.",
            "fr", "Impossible de sauvegarder.");
    /**
     * Body of the alert shown when any bound row fails validation on save, so handleSave is never
     * reached.
     */
    public static final TextResource ERROR_PLEASE_PROVIDE_ALL_VALUES_MESSAGE = new TextResource(
            "en", "Please provided all required values before saving.",
            "fr", "Veuillez entrer toutes les informations nécessaires avant de sauvegarder.");

    public static final TextResource ERROR_HAS_OCCURRED_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue.");
    /**
     * Has the same text as the delete message below but is a separate constant, so the save and
     * delete failure texts can diverge independently.
     */
    public static final TextResource ERROR_WHILE_SAVING_MESSAGE = new TextResource(
            "en", "Check your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayez à nouveau.");
    public static final TextResource ERROR_WHILE_DELETING_MESSAGE = new TextResource(
            "en", "Check your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayez à nouveau.");

    public static final TextResource NO_VALUE_PDF_FIELD = new TextResource(
            "en", "No file set",
            "fr", "Aucun fichier enregistré");
}
