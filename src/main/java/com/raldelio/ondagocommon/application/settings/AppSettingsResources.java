/*
 * Holds the English and French labels for the settings screen: its title, selector and switch
 * captions, unit and clock-format names, button captions and the texts of the sync and
 * purchase-restore alerts. Each entry is a static final TextResource built from language code and
 * text pairs, and the controller reads them through ResourceManager or hands them straight to
 * AlertManager.
 */
package com.raldelio.ondagocommon.application.settings;

import com.raldelio.ondagocommon.resource.TextResource;

public class AppSettingsResources {
    public static final TextResource TITLE = new TextResource("en", "Settings", "fr", "Réglages");

    public static final TextResource MEASUREMENT_UNIT = new TextResource("en", "Measurement Unit", "fr", "Unité de mesure");
    public static final TextResource KEEP_SCREEN_OPEN_ON_MAP = new TextResource("en", "Keep screen opened all the time", "fr", "Garder l'écran ouvert en tout temps");
    public static final TextResource CHECK_FOR_UPDATE_ONLY_ON_WIFI = new TextResource("en", "Check for updates only when connected to wifi", "fr", "Vérifier les mises à jour seulement lorsque connecté à un réseau wifi");

    /**
     * Unit names for the measurement selector; NAUTICAL appears only as the display of a stored
     * nautical unit, since the selector lists Metric and Imperial.
     */
    public static final TextResource METRIC = new TextResource("en", "Metric", "fr", "Métrique");
    public static final TextResource IMPERIAL = new TextResource("en", "Imperial", "fr", "Impérial");
    public static final TextResource NAUTICAL = new TextResource("en", "Nautical", "fr", "Nautique");


    public static final TextResource SYSTEM_TIME = new TextResource("en", "System time", "fr", "Système horaire");
    /**
     * Clock-format names used both for the selector entries and for the current value.
     */
    public static final TextResource FORMAT_12_HOUR_CLOCK = new TextResource("en", "12 hour clock", "fr", "Système horaire 12 heures");
    public static final TextResource FORMAT_24_HOUR_CLOCK = new TextResource("en", "24 hour clock", "fr", "Système horaire 24 heures");

    /**
     * Caption of the switch that appears only when telemetry is available.
     */
    public static final TextResource TELEMETRY_DATA_GATHERING = new TextResource("en", "Allow Telemetry Data Gathering", "fr", "Permettre la collecte d'information de télémétrie");

    public static final TextResource RESTORE_PURCHASES = new TextResource("en", "Restore Purchases", "fr", "Récupérer vos achats");
    public static final TextResource EXPORT_LOCAL_DATABASE = new TextResource("en", "Export local database", "fr", "Exporter la base de données locale");

    public static final TextResource MANUAL_SYNC = new TextResource("en", "Synchronize offline data", "fr", "Synchroniser les données hors ligne");
    /**
     * Passed directly as alert titles for the three manual sync outcomes; the error case adds the
     * error detail as the message.
     */
    public static final TextResource MANUAL_SYNC_NO_DATA_TO_SYNC_TITLE = new TextResource("en", "There is no data to synchronize.", "fr", "Il n'y a pas de données à synchroniser.");
    public static final TextResource MANUAL_SYNC_SUCCESSFUL_TITLE = new TextResource("en", "Data was synchronized successfully.", "fr", "Les données ont été synchronisées avec succès.");
    public static final TextResource MANUAL_SYNC_UNSUCCESSFUL_TITLE = new TextResource("en", "An error occurred while synchronizing the data.", "fr", "Une erreur s'est produite lors de la synchronisation des données.");

    public static final TextResource RESTORING_PURCHASES = new TextResource("en", "Restoring purchases...", "fr", "Récupération des achats...");
    /**
     * Shown as alert messages, with no title, after a restore request succeeds or fails.
     */
    public static final TextResource RESTORING_PURCHASES_SUCCEEDED = new TextResource("en", "Your purchases have been restored successfully.", "fr", "La récupération de vos achats a été complétée avec succès.");
    public static final TextResource RESTORING_PURCHASES_FAILED = new TextResource("en", "An error occured while restoring your purchases.", "fr", "La récupération de vos achats a échouée.");

    public static final TextResource ACCESS_CODES = new TextResource("en", "Access Codes", "fr", "Codes d'accès");

    public static final TextResource MANAGE_SUBSCRIPTIONS = new TextResource("en", "Manage Subscriptions", "fr", "Gérer vos souscriptions");
}
