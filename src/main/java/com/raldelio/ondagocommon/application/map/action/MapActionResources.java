/*
 * Holds the English and French texts used by the map action controller. They cover a generic error
 * title, the failure messages for the report and emergency workflows, and the out-of-territory
 * warning. Each constant pairs a language code with its text and is resolved through the resource
 * manager at display time.
 */
package com.raldelio.ondagocommon.application.map.action;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapActionResources {

    public static final TextResource ERROR_HAS_OCCURRED = new TextResource(
            "en", "An error has occurred.",
            "fr", "Une erreur est survenue.");

    public static final TextResource UNABLE_TO_COMPLETE_REPORT = new TextResource(
            "en", "Unable to complete report for the moment. Please try again later.",
            "fr", "Impossible de compléter le signalement pour le moment. Veuillez ré-essayer plus tard.");

    public static final TextResource UNABLE_TO_START_EMERGENCY = new TextResource(
            "en", "An unknown error prevent the app to start emergency protocol. Please check your network connection and try again.",
            "fr", "Une erreur inconnue empêche l'application de démarrer le protocole d'urgence. Veuillez vérifier votre connextion réseau et essayer à nouveau.");

    /**
     * Used by both the report and the emergency actions when GPS is usable and the user's current
     * location falls outside the map bounds.
     */
    public static final TextResource PLEASE_REPORT_EMERGENCY_CALL_ARE_RESERVED_MESSAGE = new TextResource(
            "en", "ATTENTION: This feature is only available when you are in the territory covered by this map. According to your current location, you are not in the territory.",
            "fr", "ATTENTION : Cette fonctionnalité est disponible seulement si vous êtes présent sur le territoire couvert par cette carte. D'après votre position actuelle, vous n'êtes pas sur le territoire.");
}
