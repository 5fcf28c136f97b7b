/*
 * Holds the English and French texts shown by the built-in emergency and report workflows in
 * MapService, each TextResource pairing a language code with its text. Placeholders written as
 * $[userLocation] and $[gpsAccuracy] stay in the text unreplaced here and are filled in wherever
 * it is shown.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapServiceResources {
    public static final TextResource EMERGENCY_ACTION_DEFAULT_TITLE
            = new TextResource("en", "Emergency",
            "fr", "Urgence");

    /**
     * Each label is followed by a newline and its placeholder, so location and accuracy appear on
     * their own lines beneath their labels.
     */
    public static final TextResource EMERGENCY_ACTION_DEFAULT_MESSAGE
            = new TextResource("en", "Your current location:\n$[userLocation]\n\nGPS Accuracy:\n$[gpsAccuracy]",
            "fr", "Votre position actuelle:\n$[userLocation]\n\nPrécision du GPS:\n$[gpsAccuracy]");

    public static final TextResource EMERGENCY_ACTION_CALL_911
            = new TextResource("en", "Call 911...",
            "fr", "Appeler le 911...");

    public static final TextResource EMERGENCY_ACTION_TEXT_YOUR_LOCATION
            = new TextResource("en", "Send your location...",
            "fr", "Envoyer votre position...");

    public static final TextResource TRAIL_REPORT_DEFAULT_TITLE
            = new TextResource("en", "Trail Report",
            "fr", "Faire un signalement");

    public static final TextResource TRAIL_REPORT_CONFIRM_TITLE
            = new TextResource("en", "Report a problem?",
            "fr", "Faire un signalement ?");

    public static final TextResource TRAIL_REPORT_CONFIRM_MESSAGE
            = new TextResource("en", "Do you want to report a problem at your current location?",
            "fr", "Est-ce que vous voulez signaler un problème à votre position actuelle ?");

    /**
     * Used as the body of the share action in the emergency workflow, where $[userLocation]
     * carries the position.
     */
    public static final TextResource SEND_LOCATION_DEFAULT_MESSAGE
            = new TextResource("en", "I need help. My current location is $[userLocation].",
            "fr", "J'ai besoin d'aide. Ma position actuelle est $[userLocation].");
}
