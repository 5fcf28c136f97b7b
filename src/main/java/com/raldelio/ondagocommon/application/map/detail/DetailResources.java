/*
 * Collects the English and French texts shown around map object details: object creation names,
 * action buttons, confirmation dialogs, section and field labels, yes and no words, error titles
 * and messages, review prompts and subscription toasts. Each TextResource is given language code
 * and text pairs, "en" first and then "fr".
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.resource.TextResource;

public class DetailResources
{
    // Object creation
    public static TextResource NEW_POINT = new TextResource("en", "New Point", "fr", "Nouveau point");
    /**
     * This field and NEW_POINT are the only ones here that are not final, so other code can assign
     * different texts to them at run time.
     */
    public static TextResource UNNAMED_POINT = new TextResource("en", "New Feature", "fr", "Nouvelle entité");

    // Actions
    public static final TextResource ROUTING_BUTTON = new TextResource("en", "Itinerary", "fr", "Itinéraire");
    /**
     * Despite the constant name, the text is the action Subscribe rather than a state, while
     * SUBSCRIBED_BUTTON below holds the state text Subscribed.
     */
    public static final TextResource UNSUBSCRIBED_BUTTON = new TextResource("en", "Subscribe", "fr", "S'abonner");
    public static final TextResource SUBSCRIBED_BUTTON = new TextResource("en", "Subscribed", "fr", "Abonné");
    /**
     * Despite the constant name, both texts say Share rather than check in.
     */
    public static final TextResource CHECK_IN_BUTTON = new TextResource("en", "Share", "fr", "Partager");
    /**
     * Same word in both languages.
     */
    public static final TextResource MORE_DETAILS_BUTTON = new TextResource("en", "Info", "fr", "Info");
    /**
     * Shares the Éditer verb with the line and polygon variants below, which add the shape name.
     */
    public static final TextResource EDIT_BUTTON = new TextResource("en", "Edit", "fr", "Éditer");
    public static final TextResource MOVE_BUTTON = new TextResource("en", "Move", "fr", "Déplacer");
    public static final TextResource EDIT_LINE_BUTTON = new TextResource("en", "Edit Line", "fr", "Éditer la ligne");
    public static final TextResource EDIT_POLYGON_BUTTON = new TextResource("en", "Edit Polygon", "fr", "Éditer le polygone");
    /**
     * Plain close action, distinct from CLOSE_BUTTON_FOR_SUGGESTIBLE_DATA, whose text reads Place
     * closed.
     */
    public static final TextResource CLOSE_BUTTON = new TextResource("en", "Close", "fr", "Fermer");
    /**
     * The trailing ellipsis is part of the text in both languages.
     */
    public static final TextResource GO_TO_MAP_BUTTON = new TextResource("en", "Go to Map...", "fr", "Afficher la carte...");

    /**
     * In these dialog texts the French question mark follows the last word with no space, unlike
     * the subscribed toast further down.
     */
    public static final TextResource DISCARD_EDITING_CHANGE_TITLE = new TextResource("en", "Discard editing changes?", "fr", "Ignorer les modifications d'édition?");
    /**
     * The message speaks of unsaved activity changes, while the title above speaks of editing
     * changes.
     */
    public static final TextResource DISCARD_RECORD_CHANGE_MESSAGE = new TextResource("en", "Changes to your activity have not been saved, are you sure you want to lose those changes?", "fr", "Les modifications apportées à votre activité n'ont pas été enregistrées, êtes-vous sûr de vouloir perdre ces modifications?");
    public static final TextResource QUIT_MAP = new TextResource("en", "Do you really want to leave this map?", "fr", "Voulez-vous vraiment quitter cette carte?");

    /**
     * Both review prompts end with an ellipsis in both languages.
     */
    public static final TextResource ADD_A_REVIEW = new TextResource("en", "Add a review...", "fr", "Ajouter un avis...");
    public static final TextResource EDIT_REVIEW = new TextResource("en", "Edit your review...", "fr", "Éditer votre avis...");

    /**
     * SAVE and SAVE_CHANGES below hold identical texts but are separate objects, so editing one
     * leaves the other as is.
     */
    public static final TextResource SAVE = new TextResource("en", "Save", "fr", "Sauvegarder");
    public static final TextResource DELETE = new TextResource("en", "Delete", "fr", "Supprimer");
    /**
     * CANCEL is the general label, and CANCEL_MOVE below names the move being cancelled.
     */
    public static final TextResource CANCEL = new TextResource("en", "Cancel", "fr", "Annuler");
    public static final TextResource SAVE_CHANGES = new TextResource("en", "Save", "fr", "Sauvegarder");
    public static final TextResource CANCEL_MOVE = new TextResource("en", "Cancel Move", "fr", "Annuler le déplacement");

    // Sections
    public static final TextResource INFORMATION_SECTION = new TextResource("en", "Information", "fr", "Information");

    // Fields
    public static final TextResource LENGTH = new TextResource("en", "Length", "fr", "Longueur");
    /**
     * Gain and loss use the French word élévation, matching ELEVATION below.
     */
    public static final TextResource ELEVATION_GAIN = new TextResource("en", "Elevation Gain", "fr", "Gain d'élévation");
    public static final TextResource ELEVATION_LOSS = new TextResource("en", "Elevation Loss", "fr", "Perte d'élévation");
    public static final TextResource ELEVATION = new TextResource("en", "Elevation", "fr", "Élévation");
    public static final TextResource DIFFICULTY = new TextResource("en", "Difficulty", "fr", "Difficulté");
    /**
     * DIRECTION and TYPE keep the same spelling in both languages.
     */
    public static final TextResource DIRECTION = new TextResource("en", "Direction", "fr", "Direction");
    public static final TextResource TYPE = new TextResource("en", "Type", "fr", "Type");
    public static final TextResource DURATION = new TextResource("en", "Duration", "fr", "Durée");
    public static final TextResource ADDRESS = new TextResource("en", "Address", "fr", "Adresse");
    /**
     * The French label uses Courriel rather than a borrowed English word.
     */
    public static final TextResource EMAIL = new TextResource("en", "Email", "fr", "Courriel");
    public static final TextResource WEB_SITE = new TextResource("en", "Web Site", "fr", "Site web");
    /**
     * The three social network labels are brand names, identical in English and French.
     */
    public static final TextResource FACEBOOK_SITE = new TextResource("en", "Facebook", "fr", "Facebook");
    public static final TextResource TWITTER_SITE = new TextResource("en", "Twitter", "fr", "Twitter");
    public static final TextResource LINKED_IN_SITE = new TextResource("en", "LinkedIn", "fr", "LinkedIn");
    /**
     * The three phone labels all contain téléphone in French and differ only by the added
     * qualifier.
     */
    public static final TextResource PHONE = new TextResource("en", "Phone", "fr", "Téléphone");
    public static final TextResource ALTERNATE_PHONE = new TextResource("en", "Alternate phone", "fr", "Autre téléphone");
    public static final TextResource TOLL_FREE_PHONE = new TextResource("en", "Toll free phone", "fr", "Téléphone sans frais");
    public static final TextResource COORDINATES = new TextResource("en", "GPS Coordinates", "fr", "Coordonnées GPS");
    /**
     * Same spelling in both languages.
     */
    public static final TextResource ACCESSIBLE = new TextResource("en", "Accessible", "fr", "Accessible");
    public static final TextResource AVAILABLE_SERVICES = new TextResource("en", "Available Services", "fr", "Services disponibles");

    /**
     * Plain yes and no words, separate from any button labels.
     */
    public static final TextResource YES = new TextResource("en", "Yes", "fr", "Oui");
    public static final TextResource NO = new TextResource("en", "No", "fr", "Non");

    /**
     * A complete sentence with its final period in both languages.
     */
    public static final TextResource NO_MORE_INFO = new TextResource("en", "No more information available.", "fr", "Aucune autre information disponible.");

    /**
     * The title and message texts are separate resources: the title is a question and the message
     * states a requirement.
     */
    public static final TextResource LOGIN_BEFORE_REVIEW_TITLE = new TextResource("en", "Do you want to login now?", "fr", "Voulez-vous vous connecter maintenant?");
    public static final TextResource LOGIN_BEFORE_REVIEW_MESSAGE = new TextResource("en", "You must identify yourself before adding a review.", "fr", "Vous devez d'abord vous identifier avant de pouvoir ajouter un avis.");

    public static final TextResource DELETE_CONFIRMATION_TITLE = new TextResource("en", "Are you sure you want to delete this data?", "fr", "Voulez-vous vraiment supprimer cette information?");
    
    /**
     * The saving and deleting titles hold identical texts as separate objects, and their messages
     * differ only by the verb.
     */
    public static final TextResource ERROR_OCCURRED_WHILE_SAVING_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
    /**
     * Each of these messages holds three sentences: what failed, a network check, then contacting
     * support.
     */
    public static final TextResource ERROR_OCCURRED_WHILE_SAVING_MESSAGE = new TextResource("en", "An error occurred while saving data. Please verify your network connection and try again. If the problem persists, contact our support team.", "fr", "Une erreur est survenue lors de la sauvegarde des données. Veuillez vérifier votre connexion réseau et essayer à nouveau. Si le problème persiste, contactez notre équipe de support.");
    
    public static final TextResource ERROR_OCCURRED_WHILE_DELETING_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
    public static final TextResource ERROR_OCCURRED_WHILE_DELETING_MESSAGE = new TextResource("en", "An error occurred while deleting data. Please verify your network connection and try again. If the problem persists, contact our support team.", "fr", "Une erreur est survenue lors de la suppression des données. Veuillez vérifier votre connexion réseau et essayer à nouveau. Si le problème persiste, contactez notre équipe de support.");

    public static final TextResource ERROR_INVALID_DATA_TITLE = new TextResource("en", "Invalid data.", "fr", "Données invalides.");
    /**
     * Unlike the other error messages, this one points to technical support without asking for a
     * network check.
     */
    public static final TextResource ERROR_INVALID_DATA_MESSAGE_UNEXPECTED_ERROR = new TextResource("en", "An unexpected error occurred while validating data. Please contact technical support if the error persists.", "fr", "Une erreur est survenue lors de la validation des données. Veuillez contacter le support technique si l'erreur persiste.");

    /**
     * This title's wording differs from the saving and deleting titles in both languages, so the
     * texts are not interchangeable.
     */
    public static final TextResource ERROR_LOADING_DATA_TITLE = new TextResource("en", "An unexpected error has occured.", "fr", "Une erreur inattendue est survenue.");
    public static final TextResource ERROR_LOADING_DATA_MESSAGE = new TextResource("en", "Unable to load the information. Verify your network connection and try again.", "fr", "Impossible de charger l'information. Veuillez vérifier votre connexion réseau et essayer à nouveau.");

    /**
     * Prompt text for incomplete review forms, kept apart from the general invalid form texts
     * below.
     */
    public static final TextResource PLEASE_FILL_OUT_REVIEW_ALL_REQUIRED_FIELD = new TextResource("en", "Please fill out all required fields before saving your review.", "fr", "Veuillez svp remplir tous les champs obligatoires avant de sauvegarder votre avis.");
    public static final TextResource THANK_YOU_FOR_YOUR_REVIEW = new TextResource("en", "Thank you for your review. It will be processed shortly.", "fr", "Merci pour votre avis. Il sera traité sous peu.");

    /**
     * These are counterparts of EDIT_BUTTON and CLOSE_BUTTON named for suggestible data; the close
     * variant's text reports a closed place rather than a close action.
     */
    public static final TextResource EDIT_BUTTON_FOR_SUGGESTIBLE_DATA = new TextResource("en", "Suggest an edit", "fr", "Suggérer une modification");
    public static final TextResource CLOSE_BUTTON_FOR_SUGGESTIBLE_DATA = new TextResource("en", "Place closed", "fr", "Lieu fermé");

    /**
     * Form-level title and message, worded apart from the data validation texts above.
     */
    public static final TextResource ERROR_INVALID_FORM_TITLE = new TextResource("en", "Invalid form.", "fr", "Formulaire invalide.");
    public static final TextResource ERROR_INVALID_FORM_MESSAGE = new TextResource("en", "The form is missing information or is incomplete. Please check the input data.", "fr", "Le formulaire est incomplet. Veuillez vérifier les données entrées.");

    /**
     * The subscribe and unsubscribe failure messages hold identical texts, while their titles name
     * the direction.
     */
    public static final TextResource UNABLE_TO_SUBSCRIBE_TO_MAP_OBJECT_TITLE = new TextResource("en", "Unable to subscribe to element.", "fr", "Impossible de s'abonner à cet élément.");
    public static final TextResource UNABLE_TO_SUBSCRIBE_TO_MAP_OBJECT_MESSAGE = new TextResource("en", "Please verify your internet connection and try again later.", "fr", "Veuillez vérifier votre connexion Internet et réessayer plus tard.");

    public static final TextResource UNABLE_TO_UNSUBSCRIBE_FROM_MAP_OBJECT_TITLE = new TextResource("en", "Unable to unsubscribe from element.", "fr", "Impossible de se désabonner de cet élément.");
    public static final TextResource UNABLE_TO_UNSUBSCRIBE_FROM_MAP_OBJECT_MESSAGE = new TextResource("en", "Please verify your internet connection and try again later.", "fr", "Veuillez vérifier votre connexion Internet et réessayer plus tard.");

    /**
     * The French subscribed toast puts a space before the exclamation mark, as French typography
     * does.
     */
    public static final TextResource TOAST_SUBSCRIBED_MESSAGE = new TextResource("en", "Subscribed!", "fr", "Abonné !");
    public static final TextResource TOAST_UNSUBSCRIBED_MESSAGE = new TextResource("en", "Unsubscribed.", "fr", "Désabonné.");
}
