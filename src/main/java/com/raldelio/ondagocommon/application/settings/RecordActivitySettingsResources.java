/*
 * Defines the localized texts for the record-activity settings screen. Each one is a TextResource
 * built from the shared first argument "recordedActivities" followed by English and French pairs,
 * and the controller reads each through ResourceManager.getString. The title, row labels, accuracy
 * hints and error texts are shown by the controller's setup and getGPSAccuracyHint.
 */
package com.raldelio.ondagocommon.application.settings;

import com.raldelio.ondagocommon.resource.TextResource;

public class RecordActivitySettingsResources {

    /**
     * Arguments after the first alternate language code and text, first "en" and then "fr".
     */
    public static final TextResource TITLE = new TextResource("recordedActivities", "en", "Settings","fr", "Réglages");
    public static final TextResource GPS_ACCURACY = new TextResource("recordedActivities", "en", "GPS Location Recording Frequency", "fr", "Fréquence d'enregistrement de la position GPS");
    public static final TextResource BATTERY_USAGE = new TextResource("recordedActivities", "en", "Battery Usage", "fr", "Utilisation de la pile");
    public static final TextResource EQUIPMENT_LABEL = new TextResource("recordedActivities", "en", "Equipment", "fr", "Équipement");
    public static final TextResource MANAGE_EQUIPMENT_BUTTON = new TextResource("recordedActivities", "en", "Manage Equipment", "fr", "Gérer les équipements");

    /**
     * The four GPS_ACCURACY_* hints match the slider levels from ONLY_SIGNIFICANT_CHANGES up to
     * HIGH. Only the two ends mention battery consumption, to show the trade-off.
     */
    public static final TextResource GPS_ACCURACY_VERY_LOW = new TextResource("recordedActivities", "en", "Very low. Low battery consumption.", "fr", "Très faible. Consommation faible de la pile.");
    public static final TextResource GPS_ACCURACY_LOW = new TextResource("recordedActivities", "en", "Low", "fr", "Faible");
    public static final TextResource GPS_ACCURACY_MEDIUM = new TextResource("recordedActivities", "en", "Medium", "fr", "Moyenne");
    public static final TextResource GPS_ACCURACY_HIGH = new TextResource("recordedActivities", "en", "High. Higher battery consumption.", "fr", "Haute. Consommation plus élevée de la pile.");

    public static final TextResource BATTERY_USAGE_VERY_LOW = new TextResource("recordedActivities", "en", "Very Low", "fr", "Très faible");
    public static final TextResource BATTERY_USAGE_LOW = new TextResource("recordedActivities", "en", "Low", "fr", "Faible");
    public static final TextResource BATTERY_USAGE_MEDIUM = new TextResource("recordedActivities", "en", "Medium", "fr", "Moyenne");
    public static final TextResource BATTERY_USAGE_HIGH = new TextResource("recordedActivities", "en", "High", "fr", "Élevée");
    public static final TextResource BATTERY_USAGE_VERY_HIGH = new TextResource("recordedActivities", "en", "Very High", "fr", "Très élevée");

    /**
     * The title and message are shown together in the error alert when loading equipment fails,
     * and the message asks the user to check the network.
     */
    public static final TextResource UNEXPECTED_ERROR_OCCURRED_TITLE = new TextResource("recordedActivities", "en", "An unexpected error occurred.", "fr", "Une erreur innatendue est survenue.");
    public static final TextResource UNEXPECTED_ERROR_OCCURRED_MESSAGE = new TextResource("recordedActivities", "en", "Please check your network connection and try again.", "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

}
