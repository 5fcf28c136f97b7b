/*
 * Defines constant English and French texts for the message list screen, with separate
 * load-failure wording for a user without a login or profile and for any other error, which asks
 * for a network check instead.
 */
package com.raldelio.ondagocommon.application.message;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Texts for the message list screen, each with English and French versions.
 */
public class MessageListResources {

    public static final TextResource MESSAGE_LIST_TITLE = new TextResource("en", "Messages", "fr", "Messages");
    public static final TextResource NO_MESSAGE_RECEIVED = new TextResource("en", "No message received yet.", "fr", "Aucun message reçu.");
    /**
     * Each TextResource takes language code and text pairs in alternation, here "en" then "fr", so
     * a further language would add one more pair of arguments.
     */
    public static final TextResource UNABLE_TO_LOAD_MESSAGES_NOT_LOGGED_IN = new TextResource("en", "Unable to load messages. Please log in or create a profile.", "fr", "Impossible de charger les messages pour le moment. Veuillez vous connecter ou créer un profil.");
    /**
     * Shown for every other load error.
     */
    public static final TextResource UNABLE_TO_LOAD_MESSAGES_UNKNOWN_ERROR = new TextResource("en", "Unable to load messages. Please verify your network connection and try again.", "fr", "Impossible de charger les messages pour le moment. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
}
