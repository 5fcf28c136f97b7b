/*
 * Holds the English and French texts for GPS recording alerts as static TextResource constants,
 * each built from language-code and text pairs. GPSRecorder reads the GPS-unavailable text through
 * ResourceManager.getString, and hands the unexpected-error title and message to AlertManager when
 * loading, creating or flushing a recorder state fails.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.resource.TextResource;

public class GPSRecorderResources {
    public static final TextResource RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_OF_GPS_PERMISSION = new TextResource(
            "en", "Recording is not started as the app cannot access your device GPS, which is a requirement for this feature to work.",
            "fr", "L'enregistrement n'est pas démarré étant donné qu'il est impossible d'accéder au GPS de votre appareil, ce qui est obligatoire pour que cette fonctionnalité puisse fonctionner.");

    /**
     * Shown with a null title after the start or resume callback gets false, when GPS access is
     * denied or the permission is not ALWAYS, WHEN_APP_IS_ACTIVE or ONCE.
     */
    public static final TextResource RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE = new TextResource(
            "en", "Recording is not started as it is not possible to access the device GPS at the moment.",
            "fr", "L'enregistrement n'est pas démarré étant donné qu'il est actuellement impossible d'accéder au GPS de votre appareil.");

    public static final TextResource CONFIRM_PAUSE_RECORDING_TITLE = new TextResource(
            "en", "A recording is started.",
            "fr", "Un enregistrement est démarré.");

    public static final TextResource CONFIRM_PAUSE_RECORDING_TITLE_MESSAGE = new TextResource(
            "en", "Do you want to pause recording?",
            "fr", "Voulez-vous mettre en pause l'enregistrement ?");

    /**
     * Paired with ERROR_UNEXPECTED_MESSAGE as title and body of a one-button alert.
     */
    public static final TextResource ERROR_UNEXPECTED_TITLE = new TextResource(
            "en", "An unexpected error has occurred.",
            "fr", "Une erreur innatendue est survenue.");
    public static final TextResource ERROR_UNEXPECTED_MESSAGE = new TextResource(
            "en", "Please try again and if the error persists, contact technical support.",
            "fr", "Veuillez essayer à nouveau et si l'erreur persiste, contactez le support technique.");

}
