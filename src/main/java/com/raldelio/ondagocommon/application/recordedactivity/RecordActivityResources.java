/*
 * Holds the English and French texts for recording, editing, viewing, sharing and deleting a
 * single activity. These include buttons, live and detail field labels, recording states, GPS
 * accuracy levels, confirmations, login prompts and error title/message pairs. Every constant is a
 * static final TextResource built once at class initialisation. All but two of them pass
 * STRING_REPLACEMENT_GROUP_ID as the first argument, followed by language-code/text pairs. The
 * class has no methods or state beyond these constants, so any change is purely a change to text
 * or to the group value.
 */
package com.raldelio.ondagocommon.application.recordedactivity;

import com.raldelio.ondagocommon.resource.TextResource;

public class RecordActivityResources {

    /**
     * This is the group string that every entry below passes first, except the two
     * delete-confirmation entries. It equals the literal hard-coded throughout
     * MyActivitiesResources, so both classes pass the same value. Because it is public, other code
     * can read the same group string.
     */
    public static final String STRING_REPLACEMENT_GROUP_ID = "recordedActivities";


    /**
     * The two delete-confirmation entries use the constructor form that takes only language/text
     * pairs and passes no group string. Every other entry in this class is built with
     * STRING_REPLACEMENT_GROUP_ID.
     */
    public static final TextResource ARE_YOU_SURE_DELETE_TITLE = new TextResource(
            "en", "Confirm deletion?",
            "fr", "Confirmer la suppression ?");

    public static final TextResource ARE_YOU_SURE_DELETE_MESSAGE = new TextResource(
            "en", "This action cannot be undone.",
            "fr", "Cette action ne peut être annulée.");


    /**
     * The English and French texts both end in a yes/no question. Whatever shows this entry needs
     * an affirmative and a negative choice; CONNECT_BUTTON below carries wording that fits the
     * affirmative one.
     */
    public static final TextResource YOU_MUST_BE_LOGGED_IN_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "You must first login or create a profile before recording a new activity. Do you want to do it now?",
            "fr", "Vous devez tout d'abord vous connecter ou créer un profil avant de pouvoir enregistrer une activité. Voulez-vous le faire maintenant ?");

    public static final TextResource CONNECT_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Connect",
            "fr", "Se connecter");

    // buttons
    public static final TextResource START_RECORDING_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Start Recording",
            "fr", "Démarrer l'enregistrement");

    public static final TextResource STOP_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Stop",
            "fr", "Arrêter");

    public static final TextResource RESUME_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Resume",
            "fr", "Reprendre");

    /**
     * The constant names and their texts diverge here: TERMINATE_BUTTON shows "Edit & Save", while
     * SAVE_ACTIVITY_BUTTON shows "Activity done". Choose between them by the displayed text, not
     * by the name.
     */
    public static final TextResource TERMINATE_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Edit & Save",
            "fr", "Éditer & Sauvegarder");

    public static final TextResource SAVE_ACTIVITY_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Activity done",
            "fr", "Activité terminée");

    public static final TextResource UPDATE_ACTIVITY_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Update",
            "fr", "Mettre à jour");

    public static final TextResource CLOSE_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Close",
            "fr", "Fermer");

    /**
     * MINIMIZE_BUTTON displays "Keep trace" / "Garder le tracé", not a word about minimising. As
     * with the buttons above, its name does not describe its text.
     */
    public static final TextResource MINIMIZE_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Keep trace",
            "fr", "Garder le tracé");

    public static final TextResource DELETE_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Delete",
            "fr", "Supprimer");

    public static final TextResource DISCARD_ACTIVITY_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Discard",
            "fr", "Abandonner");

    public static final TextResource SHOW_DETAILS_BUTTON = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Details",
            "fr", "Détails");


    // label captions
    public static final TextResource LIVE_DISTANCE_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Distance",
            "fr", "Distance");

    public static final TextResource LIVE_DURATION_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Duration",
            "fr", "Durée");

    public static final TextResource LIVE_SPEED_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Speed",
            "fr", "Vitesse");

    /**
     * The LIVE_* labels repeat the texts of DISTANCE_LABEL, DURATION_LABEL and AVERAGE_SPEED_LABEL
     * further down, but each is a separate object. Rewording one set leaves the other unchanged,
     * so edit both if they must stay identical.
     */
    public static final TextResource LIVE_AVERAGE_SPEED_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Average Speed",
            "fr", "Vitesse moyenne");

    /**
     * SAVE_ACTIVITY_TITLE reads "Edit activity details", while DETAILS_TITLE reads "Activity
     * details". The first belongs to the editing form and the second to a read-only heading, so
     * they are not interchangeable.
     */
    public static final TextResource SAVE_ACTIVITY_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Edit activity details",
            "fr", "Éditer les détails de l'activité");

    public static final TextResource DETAILS_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Activity details",
            "fr", "Détails de l'activité");

    public static final TextResource NAME_FIELD_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Name",
            "fr", "Nom");

    public static final TextResource NAME_FIELD_PLACE_HOLDER = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Activity Name",
            "fr", "Nom de l'activité");

    public static final TextResource START_TIME_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Start Time",
            "fr", "Début");

    public static final TextResource DURATION_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Duration",
            "fr", "Durée");

    public static final TextResource GPS_ACCURACY_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "GPS Accuracy",
            "fr", "Précision du GPS");

    public static final TextResource DISTANCE_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Distance",
            "fr", "Distance");

    public static final TextResource AVERAGE_SPEED_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Average Speed",
            "fr", "Vitesse moyenne");

    public static final TextResource EQUIPMENT_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Equipment",
            "fr", "Équipement");

    public static final TextResource COMMENT_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Comments",
            "fr", "Commentaires");

    public static final TextResource PHOTOS_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Photos",
            "fr", "Photos");

    /**
     * The three SUMMARY_* entries name the recording states running, paused and stopped. The
     * French for the stopped state is "Terminé" (finished) rather than a literal "stopped", so
     * check both languages when adding a state.
     */
    public static final TextResource SUMMARY_RECORDING_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Recording",
            "fr", "Enregistrement");

    public static final TextResource SUMMARY_PAUSED_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Paused",
            "fr", "Pause");

    public static final TextResource SUMMARY_STOPPED_LABEL = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Stopped",
            "fr", "Terminé");


    /**
     * The five GPS_ACCURACY_* entries form a scale from very low through low, medium and high,
     * plus a not-available case. If a level is added or removed, give the new set texts in both
     * languages so that neither language is left short.
     */
    public static final TextResource GPS_ACCURACY_VERY_LOW = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Very low",
            "fr", "Très faible");

    public static final TextResource GPS_ACCURACY_LOW = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Low",
            "fr", "Faible");

    public static final TextResource GPS_ACCURACY_MEDIUM = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Medium",
            "fr", "Moyenne");

    public static final TextResource GPS_ACCURACY_HIGH = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "High",
            "fr", "Haute");

    public static final TextResource GPS_ACCURACY_NOT_AVAILABLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Not available",
            "fr", "Non disponible");

    /**
     * Both languages carry exactly one %s placeholder, so whoever formats this text supplies
     * exactly one value. For example, "5 min" yields "Every 5 min" / "Aux 5 min". Adding a second
     * placeholder in one language only would make the two translations need different argument
     * counts.
     */
    public static final TextResource EVERY_X_TIME = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Every %s",
            "fr", "Aux %s");


    public static final TextResource ARE_YOU_SURE_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Are you sure?",
            "fr", "Êtes-vous certain ?");

    /**
     * This message pairs with ARE_YOU_SURE_TITLE above as the body of the discard confirmation.
     * The title asks the question and this message states the consequence of losing the recorded
     * data.
     */
    public static final TextResource DISCARD_ACTIVITY_CONFIRMATION_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "This activity will not be saved and all recorded data will be lost.",
            "fr", "Cette activité ne sera pas sauvegardée et toutes les données enregistrées seront perdues.");

    // error messages

    public static final TextResource ERROR_RECORDED_ACTIVITY_NOT_FOUND_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "The activity has not been found.",
            "fr", "L'activité n'a pas été trouvée.");

    /**
     * The text here is the same as ERROR_UNABLE_TO_SAVE_ACTIVITY_MESSAGE and
     * ERROR_UNABLE_TO_LOAD_EQUIPMENT_MESSAGE, and matches MyActivitiesResources.ERROR_RETRY in
     * French. Each is a separate object, so a rewording must be repeated in every one.
     */
    public static final TextResource ERROR_RECORDED_ACTIVITY_NOT_FOUND_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Please check your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

    public static final TextResource ERROR_UNABLE_TO_SAVE_ACTIVITY_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Unable to save activity.",
            "fr", "Impossible de sauvegarder l'activité.");

    public static final TextResource ERROR_UNABLE_TO_SAVE_ACTIVITY_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Please check your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

    public static final TextResource ERROR_UNABLE_TO_LOAD_EQUIPMENT_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Unable to load equipment.",
            "fr", "Impossible de charger vos équipements.");

    public static final TextResource ERROR_UNABLE_TO_LOAD_EQUIPMENT_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Please check your network connection and try again.",
            "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");

    /**
     * ERROR_UNEXPECTED_TITLE and ERROR_UNEXPECTED_MESSAGE form the generic fallback pair. Unlike
     * the network-related messages, this one points the user to technical support rather than to
     * their connection.
     */
    public static final TextResource ERROR_UNEXPECTED_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "An unexpected error has occurred.",
            "fr", "Une erreur innatendue est survenue.");

    public static final TextResource ERROR_UNEXPECTED_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Please try again and if the error persists, contact technical support.",
            "fr", "Veuillez essayer à nouveau et si l'erreur persiste, contactez le support technique.");

    public static final TextResource ERROR_UNABLE_TO_SHARE_ACTIVITY_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Unable to share your activity.",
            "fr", "Impossible de partager votre activité."
    );

    /**
     * Each language is joined from two literals with +, which Java folds into one compile-time
     * string. The trailing space inside the first English and French literals is what keeps
     * "again. If" and "réseau et" from running together; removing it would merge the words.
     */
    public static final TextResource ERROR_UnABLE_TO_SHARE_ACTIVITY_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "An error occurred while sharing your activity. Please check your network connection and try again. " +
            "If the problem persists, contact technical support.",
            "fr", "Une erreur est survenue lors du partage de votre activité. Vérifiez votre connexion réseau " +
            "et si le problème persiste, veuillez contacter le support technique."
    );

    /**
     * Here the TITLE carries the whole explanatory sentence and the MESSAGE carries only the
     * follow-up question "Do you want to do it now?". Shown together they read as one prompt, and
     * either shown alone loses half its meaning.
     */
    public static final TextResource YOU_MUST_FIRST_LOGIN_TITLE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "You must first login or create a profile before saving your activity.",
            "fr", "Vous devez d'abord vous connecter ou créer un profil avant de pouvoir sauvegarder votre activité."
    );

    public static final TextResource YOU_MUST_FIRST_LOGIN_MESSAGE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Do you want to do it now?",
            "fr", "Voulez-vous le faire maintenant ?"
    );

    /**
     * SHARE_RECORDED_ACTIVITY is a heading ending in "...", while SHARE_LINK and SHARE_GPX word
     * the two share options. If an option is added, it needs a similar entry in both languages.
     */
    public static final TextResource SHARE_RECORDED_ACTIVITY = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Share this activity...",
            "fr", "Partager cette activité..."
    );

    public static final TextResource SHARE_LINK = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Share link to this activity",
            "fr", "Partager le lien vers cette activité"
    );

    public static final TextResource SHARE_GPX = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Share GPX file",
            "fr", "Partager en format GPX"
    );

    /**
     * This is a notice stating that editing and saving are not possible in landscape mode. The
     * English speaks of the action being impossible, while the French addresses the user directly
     * ("Vous ne pouvez pas"), so the wordings are not literal translations.
     */
    public static final TextResource CANNOT_EXPAND_PANEL_LANDSCAPE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "Editing and saving the activity is not possible in landscape mode.",
            "fr", "Vous ne pouvez pas éditer / sauvegarder l'activité en mode paysage."
    );

    /**
     * NO_PHOTO_TO_SHARE is the text for an activity that has no photos attached. Its wording fits
     * a sharing context, next to SHARE_LINK and SHARE_GPX above.
     */
    public static final TextResource NO_PHOTO_TO_SHARE = new TextResource(
            STRING_REPLACEMENT_GROUP_ID,
            "en", "No photo is associated with this activity.",
            "fr", "Aucune photo n'est associé à cette activité."
    );

}
