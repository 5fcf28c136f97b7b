/*
 * Holds the shared labels, delete-confirmation texts and error messages for list screens. Each is
 * a TextResource whose constructor arguments alternate a language code and its text, giving an
 * English and a French entry. The constants are static and final, so every screen that reads one
 * gets the same instance. Turning a constant into display text is left to whatever receives it,
 * such as a ResourceManager lookup.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.resource.TextResource;

public class BasicListResources {

    /**
     * Arguments go code then text, "en" first and "fr" second; a new language needs one more
     * code/text pair on every constant here.
     */
    public static final TextResource ADD_BUTTON = new TextResource(
            "en", "Add",
            "fr", "Ajouter");
    public static final TextResource MODIFY_BUTTON = new TextResource(
            "en", "Edit",
            "fr", "Modifier");
    public static final TextResource VIEW_BUTTON = new TextResource(
            "en", "View",
            "fr", "Consulter");
    public static final TextResource DELETE_BUTTON = new TextResource(
            "en", "Delete",
            "fr", "Supprimer");
    public static final TextResource SIGN_OUT_BUTTON = new TextResource(
            "en", "Sign Out",
            "fr", "Se déconnecter");
    /**
     * The title and message are meant to appear together in one confirmation before a delete: the
     * title asks and the message warns that the delete is final.
     */
    public static final TextResource ARE_YOU_SURE_DELETE_TITLE = new TextResource(
            "en", "Confirm deletion?",
            "fr", "Confirmer la suppression ?");
    public static final TextResource ARE_YOU_SURE_DELETE_MESSAGE = new TextResource(
            "en", "This action cannot be undone.",
            "fr", "Cette action ne peut être annulée.");
    public static final TextResource NOT_AVAILABLE_OFFLINE = new TextResource(
            "en", "Not available offline",
            "fr", "Non disponible hors connexion");
    /**
     * This generic error title pairs with the more specific message constants below, such as the
     * delete and sign-out failures.
     */
    public static final TextResource AN_ERROR_HAS_OCCURRED_TITLE = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue.");
    public static final TextResource ERROR_WHILE_DELETING_MESSAGE = new TextResource(
            "en", "An error occurred while deleting data. Please verify your network connection and try again.",
            "fr", "Une erreur est survenue lors de la suppression. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
    public static final TextResource ERROR_WHILE_SIGNING_OUT = new TextResource(
            "en", "An error occurred while signing out. Please try again.",
            "fr", "Une erreur est survenue lors de la déconnexion. Veuillez essayer à nouveau.");
    /**
     * The constant names differ from the visible English text (REFRESH shows "Sync", OFFLOAD shows
     * "Uninstall"), so search for them by constant name.
     */
    public static final TextResource REFRESH_BUTTON = new TextResource(
            "en", "Sync", 
            "fr", "Rafraîchir");
    public static final TextResource DOWNLOAD_BUTTON = new TextResource(
            "en", "Download", 
            "fr", "Télécharger");
    public static final TextResource OFFLOAD_BUTTON = new TextResource(
            "en", "Uninstall", 
            "fr", "Désinstaller");
    
}
