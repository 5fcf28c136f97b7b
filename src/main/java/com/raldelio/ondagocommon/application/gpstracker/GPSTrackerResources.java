/*
 * Holds the fixed English and French texts for the tracker feature: titles, field labels, status
 * names, button captions and dialog title/message pairs. Every constant is public static final and
 * is built once when the class loads. Each one passes its arguments as language code, text,
 * language code, text, with English first and French second. Callers read them through a resource
 * manager, as the status transformer does with the ACTIVE, INACTIVE, NOT_REGISTERED, UNKNOWN and
 * EXPIRED labels.
 */
package com.raldelio.ondagocommon.application.gpstracker;

import com.raldelio.ondagocommon.resource.TextResource;

import java.util.Locale;

/**
 * Only static constants are declared, so code refers to them through the class name and needs no
 * instance.
 */
public class GPSTrackerResources {
    /**
     * Locale.ENGLISH.getLanguage() and Locale.FRENCH.getLanguage() yield the ISO codes en and fr,
     * so each text is keyed by a bare language code with no country part.
     */
    public static final TextResource TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Cloud Device Tracker",
                    Locale.FRENCH.getLanguage(), "Traceur Infonuagique");
    public static final TextResource DEVICE_STATUS =
            new TextResource(Locale.ENGLISH.getLanguage(), "Device status",
                    Locale.FRENCH.getLanguage(), "Statut de l'appareil: ");
    /**
     * ACTIVE, INACTIVE, NOT_REGISTERED and UNKNOWN are the labels the status transformer picks for
     * the enum constants of the same names. Renaming or removing one breaks that switch at compile
     * time.
     */
    public static final TextResource ACTIVE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Active",
                    Locale.FRENCH.getLanguage(), "Actif");
    /**
     * EXPIRED matches no enum value. The transformer returns it whenever the tracker reports the
     * device expired, ahead of any status, so an expired device reads Expired or Expiré whatever
     * its status.
     */
    public static final TextResource EXPIRED =
            new TextResource(Locale.ENGLISH.getLanguage(), "Expired",
                    Locale.FRENCH.getLanguage(), "Expiré");
    public static final TextResource NOT_REGISTERED =
            new TextResource(Locale.ENGLISH.getLanguage(), "Not registered",
                    Locale.FRENCH.getLanguage(), "Non enregistré");
    public static final TextResource INACTIVE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Inactive",
                    Locale.FRENCH.getLanguage(), "Inactif");
    /**
     * UNKNOWN is also the transformer's fallback for a null status, so it is used even when no
     * UNKNOWN status is passed.
     */
    public static final TextResource UNKNOWN =
            new TextResource(Locale.ENGLISH.getLanguage(), "Unknown",
                    Locale.FRENCH.getLanguage(), "Inconnu");
    /**
     * The stopped and running messages are separate constants so each can be worded on its own.
     * Both French texts use actif, the same word as the French ACTIVE label.
     */
    public static final TextResource GPS_TRACKER_IS_CURRENTLY_STOPPED =
            new TextResource(Locale.ENGLISH.getLanguage(), "Tracker is not running.",
                    Locale.FRENCH.getLanguage(), "Le traceur n'est pas actif.");
    public static final TextResource GPS_TRACKER_IS_CURRENTLY_RUNNING =
            new TextResource(Locale.ENGLISH.getLanguage(), "Tracker is currently running",
                    Locale.FRENCH.getLanguage(), "Le traceur est présentement actif.");
    /**
     * Start and stop captions are single verbs, with French using the infinitive form.
     */
    public static final TextResource START_BUTTON_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Start",
                    Locale.FRENCH.getLanguage(), "Démarrer");
    public static final TextResource STOP_BUTTON_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Stop",
                    Locale.FRENCH.getLanguage(), "Arrêter");
    /**
     * INFORMATION_SECTION and CONFIGURATION_SECTION are group headings. The French configuration
     * heading is spelled like the English one but still gets its own entry, so the French lookup
     * has a text of its own.
     */
    public static final TextResource INFORMATION_SECTION =
            new TextResource(Locale.ENGLISH.getLanguage(), "Information",
                    Locale.FRENCH.getLanguage(), "Informations");
    public static final TextResource DEVICE_ID_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Device Id",
                    Locale.FRENCH.getLanguage(), "Identifiant de l'appareil");
    public static final TextResource DEVICE_STATUS_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Status",
                    Locale.FRENCH.getLanguage(), "Statut");
    /**
     * Distinct from UNKNOWN: the transformer never returns this text and falls back to UNKNOWN for
     * a null status instead.
     */
    public static final TextResource DEVICE_STATUS_NOT_AVAILABLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Not available",
                    Locale.FRENCH.getLanguage(), "Non disponible");
    public static final TextResource DEVICE_EXPIRATION_DATE_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Expiration Date",
                    Locale.FRENCH.getLanguage(), "Date d'expiration");
    /**
     * The French Non spécifiée takes the feminine ending to agree with date, the noun in the
     * expiration date label above it.
     */
    public static final TextResource DEVICE_EXPIRATION_DATE_NOT_SPECIFIED =
            new TextResource(Locale.ENGLISH.getLanguage(), "Not specified",
                    Locale.FRENCH.getLanguage(), "Non spécifiée");
    /**
     * Label for the server address field. The product name in both texts is a proper noun and
     * stays the same across languages.
     */
    public static final TextResource TRACCAR_SERVER_URL_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Traccar Server Url",
                    Locale.FRENCH.getLanguage(), "URL du serveur Traccar");
    public static final TextResource CONFIGURATION_SECTION =
            new TextResource(Locale.ENGLISH.getLanguage(), "Configuration",
                    Locale.FRENCH.getLanguage(), "Configuration");
    public static final TextResource NETWORK_TRANSMISSION_INTERVAL_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Network Transmission Interval",
                    Locale.FRENCH.getLanguage(), "Intervalle des transmissions réseaux");
    public static final TextResource BACKTRACE_DOTS_LENGTH_LABEL =
            new TextResource(Locale.ENGLISH.getLanguage(), "Backtrace dots length",
                    Locale.FRENCH.getLanguage(), "Longueur des points de passage");
    /**
     * The distance, heading and time captions below are single words, each naming one kind of
     * spacing between points under this heading.
     */
    public static final TextResource INTERVAL_BETWEEN_POINTS =
            new TextResource(Locale.ENGLISH.getLanguage(), "Interval between points",
                    Locale.FRENCH.getLanguage(), "Intervalle entre les points");
    public static final TextResource INTERVAL_DISTANCE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Distance",
                    Locale.FRENCH.getLanguage(), "Distance");
    public static final TextResource INTERVAL_HEADING =
            new TextResource(Locale.ENGLISH.getLanguage(), "Heading",
                    Locale.FRENCH.getLanguage(), "Angle");
    public static final TextResource INTERVAL_TIME =
            new TextResource(Locale.ENGLISH.getLanguage(), "Time",
                    Locale.FRENCH.getLanguage(), "Temps");
    public static final TextResource INTERVAL_SECONDS_BETWEEN_POINTS =
            new TextResource(Locale.ENGLISH.getLanguage(), "Minimum interval between points",
                    Locale.FRENCH.getLanguage(), "Intervalle minimum entre les points");
    /**
     * Same English and French wording as CONFIGURATION_RESTORED_TITLE. The button caption and the
     * dialog title are kept as separate constants so that changing one leaves the other as it is.
     */
    public static final TextResource RESTORE_TO_DEFAULT_CONFIG_BUTTON =
            new TextResource(Locale.ENGLISH.getLanguage(), "Restore Default Configuration",
                    Locale.FRENCH.getLanguage(), "Restaurer la configuration par défaut");
    /**
     * Registration prompt texts: a title, a yes/no question asking to register the device with the
     * server, a question offering a redirect, and a confirmation once the request has gone to the
     * administrator.
     */
    public static final TextResource ASK_TO_REGISTER_DEVICE_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Unregistered device",
                    Locale.FRENCH.getLanguage(), "Appareil non-enregistré");
    public static final TextResource ASK_TO_REGISTER_DEVICE_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "This device is not registered with this server. Do you want to register it now?",
                    Locale.FRENCH.getLanguage(), "Cet appareil n'est pas enregistré sur ce serveur. Voulez-vous l'enregistrer maintenant ?");
    public static final TextResource ASK_TO_REDIRECT_TO_GPSTRACKER_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Do you want to be redirected to register your device ?",
                    Locale.FRENCH.getLanguage(), "Voulez-vous être redirigé pour pouvoir enregistrer votre appareil ?");
    public static final TextResource ASK_TO_REGISTER_DEVICE_SUBMITTED_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Your device registration request has been sent to the administrator successfully.",
                    Locale.FRENCH.getLanguage(), "La demande d’enregistrement de votre appareil a été envoyée à l’administrateur avec succès.");
    /**
     * Error shown when registration fails. ERROR_DEVICE_MUST_BE_REGISTERED below covers a start
     * attempt on a device that is not registered yet.
     */
    public static final TextResource ERROR_OCCURED_WHILE_REGISTERING_DEVICE =
            new TextResource(Locale.ENGLISH.getLanguage(), "An error occured while trying to register the device.",
                    Locale.FRENCH.getLanguage(), "Une erreur est survenue lors de l'enregistrement de l'appareil.");
    public static final TextResource ERROR_DEVICE_MUST_BE_REGISTERED =
            new TextResource(Locale.ENGLISH.getLanguage(), "The device must be registered before starting the GPS Tracker.",
                    Locale.FRENCH.getLanguage(), "L'appareil doit d'abord être enregistré avant de pouvoir démarrer le traceur.");
    /**
     * The title and message pairs below follow the status labels: not registered, expired,
     * inactive and unknown each get their own title and message. Every one of these messages says
     * that points keep being saved locally.
     */
    public static final TextResource DEVICE_NOT_REGISTERED_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Your device is not registered.",
                    Locale.FRENCH.getLanguage(), "Votre appareil n'est pas enregistré.");
    public static final TextResource DEVICE_NOT_REGISTERED_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "GPS Tracker will still collect points and save them locally. Please verify with you administrator to register your device. " +
                    "Once the device is registered, all the saved points will be sent to the server.",
                    Locale.FRENCH.getLanguage(), "Le traceur infonuagique collectera tout de même des points et les sauvegardera localement. Veuillez vérifier avec votre administrateur pour enregistrer " +
                    "votre appareil. Une fois enregistré, tous les points sauvegardés seront transférés vers le serveur.");
    public static final TextResource DEVICE_EXPIRED_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Your device is expired.",
                    Locale.FRENCH.getLanguage(), "Votre appareil expiré.");
    /**
     * The expired and inactive messages carry the same text in both languages and differ only in
     * their titles; editing one does not change the other.
     */
    public static final TextResource DEVICE_EXPIRED_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "GPS Tracker will still collect points and saved them locally. Please verify with you administrator to activate your device. " +
                    "Once the device is activated, all the saved points will be sent to the server.",
                    Locale.FRENCH.getLanguage(), "Le traceur infonuagique collectera tout de même des points et les sauvegardera localement. Veuillez vérifier avec votre administrateur pour activer " +
                    "votre appareil. Une fois activé, tous les points sauvegardés seront transférés vers le serveur.");
    public static final TextResource DEVICE_INACTIVE_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Your device is inactive.",
                    Locale.FRENCH.getLanguage(), "Votre appareil est inactif.");
    public static final TextResource DEVICE_INACTIVE_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "GPS Tracker will still collect points and saved them locally. Please verify with you administrator to activate your device. " +
                    "Once the device is activated, all the saved points will be sent to the server.",
                    Locale.FRENCH.getLanguage(), "Le traceur infonuagique collectera tout de même des points et les sauvegardera localement. Veuillez vérifier avec votre administrateur pour activer " +
                    "votre appareil. Une fois activé, tous les points sauvegardés seront transférés vers le serveur.");
    public static final TextResource DEVICE_UNKNOWN_STATUS_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Device status unknwon.",
                    Locale.FRENCH.getLanguage(), "Statut de l'appareil inconnu");
    /**
     * Unlike the other three status messages, this one says the tracker will keep trying to
     * synchronize with the server, because the status could not be read.
     */
    public static final TextResource DEVICE_UNKNOWN_STATUS_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Unable to retrieve the device current status. GPS Tracker will still collect points and saved them locally. " +
                    "It will also try to synchronize the collected information with the server.",
                    Locale.FRENCH.getLanguage(), "Impossible de récupérer le statut de l'appareil. Le traceur infonuagique collectera tout de même des points et les sauvegardera localement. " +
                    "Il essayera également de synchroniser l'information récoltée avec le serveur");
    /**
     * Title of the confirmation shown after a restore, paired with CONFIGURATION_RESTORED_MESSAGE.
     */
    public static final TextResource CONFIGURATION_RESTORED_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Restore Default Configuration",
                    Locale.FRENCH.getLanguage(), "Restaurer la configuration par défaut");
    public static final TextResource CONFIGURATION_RESTORED_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "The default configuration has been restored successfully.",
                    Locale.FRENCH.getLanguage(), "La configuration par défaut a été restaurée avec succès.");
    /**
     * English reads Every for both prefixes, but French agrees in gender with the unit noun that
     * follows. Toutes goes with a feminine noun, as in À toutes les 5 secondes, and tous with a
     * masculine one, as in À tous les 10 mètres. The caller must pick the constant that matches
     * its unit.
     */
    public static final TextResource EVERY_PREFIX_FEMININE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Every",
                    Locale.FRENCH.getLanguage(), "À toutes les");
    public static final TextResource EVERY_PREFIX_MASCULINE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Every",
                    Locale.FRENCH.getLanguage(), "À tous les");
    public static final TextResource ASK_GPS_PERMISSION_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Access to device GPS",
                    Locale.FRENCH.getLanguage(), "Accès au GPS de l'appareil");
    /**
     * Text blocks hold the multi-line permission notice. The backslash at the end of the first
     * line is the text block line-continuation escape, so its two sentences run straight into the
     * next sentence with no newline. The space before the backslash is kept, which holds those
     * sentences apart. The empty line and the dash lines keep real newlines. Common leading
     * indentation is stripped, and since the closing quotes sit on the last content line, the text
     * ends without a trailing newline.
     */
    public static final TextResource ASK_GPS_PERMISSION_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), """
                    To fully utilize our application, access to your device's location is necessary. Location may be used in the background when the application is closed. \
                    Here are the features of the application that may require the use of location in the background:
                    
                    - Cloud Device Tracker
                    - Recording a ride
                    - Tracking your location on the map""",
                    Locale.FRENCH.getLanguage(), """
                    Pour utiliser pleinement notre application, l'accès à la localisation de votre appareil est nécessaire. La localisation peut être utilisée en arrière-plan lorsque l'application est fermée. \
                    Voici les fonctionnalités de l'application qui peuvent nécessiter l'utilisation de la localisation en arrière-plan :
                    
                    - Traceur infonuagique
                    - Enregistrement d'itinéraire
                    - Suivi de votre localisation sur la carte""");
    /**
     * Permission dialog buttons: the grant and open-settings captions end in an ellipsis in both
     * languages, while cancel does not.
     */
    public static final TextResource ASK_GPS_PERMISSION_GRANT_BUTTON =
            new TextResource(Locale.ENGLISH.getLanguage(), "Grant Access...",
                    Locale.FRENCH.getLanguage(), "Donner accès...");
    public static final TextResource ASK_GPS_PERMISSION_OPEN_APP_SETTINGS_BUTTON =
            new TextResource(Locale.ENGLISH.getLanguage(), "Open App Settings...",
                    Locale.FRENCH.getLanguage(), "Ouvrir les réglages de l'application...");
    public static final TextResource ASK_GPS_PERMISSION_CANCEL_BUTTON =
            new TextResource(Locale.ENGLISH.getLanguage(), "Cancel",
                    Locale.FRENCH.getLanguage(), "Annuler");
    /**
     * Title and message for a start that fails for lack of GPS access. The message asks the user
     * to grant access and retry, matching the grant button above.
     */
    public static final TextResource GPS_TRACKER_CANNOT_BE_STARTED_TITLE =
            new TextResource(Locale.ENGLISH.getLanguage(), "GPS Tracker cannot be started.",
                    Locale.FRENCH.getLanguage(), "Le traceur n'a pu être démarré.");
    public static final TextResource GPS_TRACKER_CANNOT_BE_STARTED_MESSAGE =
            new TextResource(Locale.ENGLISH.getLanguage(), "Grant access to device's GPS and try again.",
                    Locale.FRENCH.getLanguage(), "Veuillez donner accès au GPS de l'appareil et essayer à nouveau.");
}
