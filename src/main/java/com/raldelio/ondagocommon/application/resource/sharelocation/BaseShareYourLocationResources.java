/*
 * Declares English and French text constants for sharing the user's location, each created once at
 * class initialization from language-code and text pairs and never reassigned. Callers read the
 * fields directly; nothing here picks a language or fills in values.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

public class BaseShareYourLocationResources {
    /**
     * Shown before sharing starts, because sharing depends on a network connection; the French and
     * English say the same thing in different sentence order.
     */
    public static final TextResource RESOURCE_VERIFY_NETWORK_COVERAGE_INSTRUCTION =
            new TextResource(
                    "en",
                    "To share your location, a network connection must be available. Please verify your current network connection.",
                    "fr",
                    "Pour partager votre position, vous devez être connecté à un réseau. Veuillez vérifier l'état actuelle de votre connexion."
            );

    public static final TextResource RESOURCE_SHARE_LOCATION_BATTERY_WARNING =
            new TextResource(
                    "en",
                    "WARNING: Sharing your location will turn on the GPS on your device, causing your device's battery to drain faster than usual.",
                    "fr",
                    "AVERTISSEMENT: Le partage de votre position activera le GPS de votre appareil, ce qui causera une utilisation plus rapide de la pile."
            );

    /**
     * The title and message are separate constants meant to be shown together, and the message
     * repeats the network check from the instruction above.
     */
    public static final TextResource RESOURCE_ERROR_UNABLE_TO_START_SHARING_LOCATION_TITLE = new TextResource("en",   "Unable to share your location.", "fr",    "impossible de partager votre position");
    public static final TextResource RESOURCE_ERROR_UNABLE_TO_START_SHARING_LOCATION_MESSAGE = new TextResource("en",   "An unexpected error occurred while trying to share your location. Please verify your network connection and try again.", "fr",    "Une erreur est survenue lors du partage de votre position. Veuillez vérifier connexion réseau et ré-essayer.");

    /**
     * Bare unit words with no number attached, so the caller places the count beside them; the
     * French word for minutes matches the English but is still supplied per language.
     */
    public static final TextResource RESOURCE_BASE_SHARE_LOCATION_SECONDS = new TextResource("en",   "seconds", "fr", "secondes");
    public static final TextResource RESOURCE_BASE_SHARE_LOCATION_MINUTES = new TextResource("en",   "minutes", "fr", "minutes");
}
