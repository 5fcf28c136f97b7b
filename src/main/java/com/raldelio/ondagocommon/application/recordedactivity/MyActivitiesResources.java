/*
 * Holds the fixed English and French texts for a screen that lists a user's recorded activities
 * along with totals. The texts cover titles, the distance, duration and count labels, an
 * empty-list line, a view button, a notice shown when opening a record is refused during
 * recording, and two load errors with a retry hint. Each constant is a static final TextResource
 * created once when the class initialises. Every constant passes the same "recordedActivities"
 * literal as its first argument.
 */
package com.raldelio.ondagocommon.application.recordedactivity;

import com.raldelio.ondagocommon.resource.TextResource;

public class MyActivitiesResources {

    /**
     * Each entry here types the literal "recordedActivities" directly rather than referring to
     * RecordActivityResources.STRING_REPLACEMENT_GROUP_ID. Changing that constant therefore leaves
     * these entries as they are; the two groups match only because the strings are equal.
     */
    public static final TextResource MAIN_TITLE = new TextResource(
            "recordedActivities",
            "en", "My Activities",
            "fr", "Mes activités");

    public static final TextResource STATISTICS_TITLE = new TextResource(
            "recordedActivities",
            "en", "Statistics",
            "fr", "Statistiques");

    public static final TextResource TOTAL_DISTANCE_LABEL = new TextResource(
            "recordedActivities",
            "en", "Total Distance",
            "fr", "Distance totale");

    public static final TextResource TOTAL_DURATION_LABEL = new TextResource(
            "recordedActivities",
            "en", "Total Duration",
            "fr", "Durée totale");

    public static final TextResource NB_ACTIVITIES_LABEL = new TextResource(
            "recordedActivities",
            "en", "Nb. Activities",
            "fr", "Nombre d'activités");

    public static final TextResource ACTIVITIES_TITLE = new TextResource(
            "recordedActivities",
            "en", "Activities",
            "fr", "Activités");

    public static final TextResource NO_ACTIVITIES = new TextResource(
            "recordedActivities",
            "en", "No activity.",
            "fr", "Aucune activité.");


    public static final TextResource VIEW_TITLE_BUTTON = new TextResource(
            "recordedActivities",
            "en", "View",
            "fr", "Voir");

    /**
     * This title and the DESCRIPTION entry below form one notice: the title states that recording
     * is running, and the description says what the user must do first. Keep them consistent in
     * both languages when editing either.
     */
    public static final TextResource UNAUTHORIZED_OPEN_RECORD_WHILE_RECORDING_TITLE = new TextResource(
            "recordedActivities",
            "en", "Activity recorder is running.",
            "fr", "Une activité est en cours d'enregistrement."
    );

    public static final TextResource UNAUTHORIZED_OPEN_RECORD_WHILE_RECORDING_DESCRIPTION = new TextResource(
            "recordedActivities",
            "en", "You have to finish recording your current activity before you can open a recorded activity.",
            "fr", "Vous devez terminer l'enregistrement de votre activité en cours avant de pouvoir ouvrir une activité enregistrée."
    );

    // errors

    public static final TextResource ERROR_LOADING_STATS = new TextResource(
            "recordedActivities",
            "en", "An error occurred while loading statistics.",
            "fr", "Une erreur est survenue au chargement des statistiques.");

    public static final TextResource ERROR_LOADING_ACTIVITIES = new TextResource(
            "recordedActivities",
            "en", "An error occurred while loading activities.",
            "fr", "Une erreur est survenue au chargement des activités");

    /**
     * ERROR_RETRY names no failure itself. Its network-and-retry wording reads as a second line
     * for either ERROR_LOADING_STATS or ERROR_LOADING_ACTIVITIES, so one entry can serve both.
     */
    public static final TextResource ERROR_RETRY = new TextResource(
            "recordedActivities",
            "en", "Please verify your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

}
