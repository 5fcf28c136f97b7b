/*
 * Bilingual English and French labels and messages for entering an access code and for reporting
 * that a requested application could not be found on the server, each built as alternating
 * language-code and text arguments.
 */
package com.raldelio.ondagocommon.application.resource.navigation;

import com.raldelio.ondagocommon.resource.TextResource;

public class NavigationResources {

    /**
     * The placeholder shown inside the access-code field, paired with the prompt below.
     */
    public static final TextResource ACCESS_CODE_PLACE_HOLDER = new TextResource(
            "en", "Access code",
            "fr", "Code d'accès");

    public static final TextResource ENTER_YOUR_ACCESS_CODE = new TextResource(
            "en", "Please enter your access code:",
            "fr", "Veuillez entrer votre code d'accès:");

    public static final TextResource ADD_BUTTON = new TextResource(
            "en", "Add",
            "fr", "Ajouter");

    public static final TextResource CANCEL_BUTTON = new TextResource(
            "en", "Cancel",
            "fr", "Annuler");

    /**
     * Title and message of one notice: the title gives the outcome, the message gives the reason.
     */
    public static final TextResource APPLICATION_NOT_FOUND_TITLE = new TextResource(
            "en", "Application not found.",
            "fr", "Application non disponible.");

    public static final TextResource APPLICATION_NOT_FOUND_MESSAGE = new TextResource(
            "en", "Cannot navigate to the desired application as it has not been found on the server.",
            "fr", "Impossible de naviguer vers l'application car elle n'a pu être trouvée sur le serveur.");

}
