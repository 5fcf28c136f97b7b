/*
 * Holds the localized texts of the startup sign-in screen as TextResource constants, each pairing
 * language codes with strings ("en" and "fr" here); ResourceManager.getString returns the text for
 * the current language.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.resource.TextResource;

public class StartupAuthenticationResources {

    /**
     * Placeholder for the server field, which the controller shows only outside allowed-servers
     * and custom-authentication-at-startup modes.
     */
    public static final TextResource SERVER_NAME_PLACE_HOLDER = new TextResource(
            "en", "Workspace / Server name",
            "fr", "Espace / Nom du serveur");

    /**
     * In allowed-servers mode this same field may also carry a server prefix before a colon.
     */
    public static final TextResource EMAIL_PLACE_HOLDER = new TextResource(
            "en", "Username / Email address",
            "fr", "Nom d'utilisateur / Adresse courriel");

    public static final TextResource PASSWORD_PLACE_HOLDER = new TextResource(
            "en", "Password",
            "fr", "Mot de passe");

    /**
     * The controller upper-cases this text before using it as the button title.
     */
    public static final TextResource CONNECT_BUTTON = new TextResource(
            "en", "Connect",
            "fr", "Se connecter");

    /**
     * Shared title for the three missing-field alerts, each shown with one of the specific
     * messages that follow.
     */
    public static final TextResource ERROR_MISSING_INFO_TITLE = new TextResource(
            "en", "Information is missing",
            "fr", "Une informations est manquante.");

    public static final TextResource ERROR_SERVER_NAME_MANDATORY = new TextResource(
            "en", "Please select a server to connect to.",
            "fr", "Veuillez sélectionner un serveur auquel vous connecter.");

    public static final TextResource ERROR_EMAIL_MANDATORY = new TextResource(
            "en", "Please enter your email address.",
            "fr", "Veuillez entrer votre adresse courriel.");

    public static final TextResource ERROR_PASSWORD_MANDATORY = new TextResource(
            "en", "Please enter your password.",
            "fr", "Veuillez entrer votre mot de passe.");

    /**
     * Title used both with the wrong-credentials message and with the unreachable-server message.
     */
    public static final TextResource ERROR_CANNOT_CONNECT_TITLE = new TextResource(
            "en", "Unable to connect.",
            "fr", "Impossible de se connecter.");

    public static final TextResource ERROR_CANNOT_LOGIN_WITH_USERNAME_PASSWORD = new TextResource(
            "en", "Unable to connect with this username/password combination. Please verify that you have entered the information properly.",
            "fr", "Impossible de se connecter avec l'identifiant/mot de passe fournis. Veuillez vérifier que vous avez entré correctement les informations.");

    /**
     * Shown when the network check fails or reports anything other than good quality.
     */
    public static final TextResource ERROR_SERVER_UNREACHABLE = new TextResource(
            "en", "Unable to reach the server. Please check that you have a good network connection available and try again.",
            "fr", "Impossible de communiquer avec le serveur. Veuillez vérifier que vous êtes connecté à une bonne connexion réseau et essayez à nouveau.");

    /**
     * Title and message pair for a server list that could not be loaded.
     */
    public static final TextResource ERROR_UNABLE_TO_LOAD_SERVER_LIST_TITLE = new TextResource(
            "en", "Unable to load available servers list.",
            "fr", "Impossible de charger la liste des serveurs disponibles.");

    public static final TextResource ERROR_UNABLE_TO_LOAD_SERVER_LIST_MESSAGE = new TextResource(
            "en", "Please check your network connection and restart the application to try again.",
            "fr", "Veuillez vérifier votre connexion réseau et redémarrer l'application pour essayer à nouveau.");

}
