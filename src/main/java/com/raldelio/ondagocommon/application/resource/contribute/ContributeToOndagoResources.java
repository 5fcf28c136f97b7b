/*
 * Holds the English and French texts for a contribution screen: its learn-more, contribute,
 * decline and close button labels, and the title and message shown when its content cannot load.
 * The file has only public static fields and no methods.
 */
package com.raldelio.ondagocommon.application.resource.contribute;

import com.raldelio.ondagocommon.resource.TextResource;

public class ContributeToOndagoResources {

    public static TextResource LEARN_MORE_BUTTON = new TextResource(
            "en", "Learn more...",
            "fr", "En savoir plus..."
    );

    public static TextResource CONTRIBUTE_BUTTON = new TextResource(
            "en", "CONTRIBUTE",
            "fr", "CONTRIBUER"
    );

    public static TextResource DONT_WANT_TO_CONTRIBUTE_BUTTON = new TextResource(
            "en", "I don't want to contribute",
            "fr", "Je ne veux pas contribuer"
    );

    public static TextResource CLOSE_BUTTON = new TextResource(
            "en", "Close",
            "fr", "Fermer"
    );

    /**
     * This title and the message below are shown together when the screen's content fails to load.
     */
    public static TextResource ERROR_UNABLE_TO_LOAD_CONTENT_TITLE = new TextResource(
            "en", "An unexpected error occurred.",
            "fr", "Une erreur est survenue."
    );

    public static TextResource ERROR_UNABLE_TO_LOAD_CONTENT_MESSAGE = new TextResource(
            "en", "Unable to load the content of this screen for the moment.",
            "fr", "Impossible de charger le contenu de cet écran pour l'instant."
    );
}
