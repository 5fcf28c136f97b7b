/*
 * Holds the English and French display texts for the map object detail screen: field labels and
 * placeholders, visibility choices, button captions, confirmation and success prompts, and error
 * messages. Each constant is built once as a static final TextResource whose constructor arguments
 * alternate a language code with the text for that language.
 */
package com.raldelio.ondagocommon.application.mapobject;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectDetailResources {
	/**
	 * Same texts as NAME_PLACE_HOLDER but a separate constant, so editing one leaves the other as
	 * it is.
	 */
	public static final TextResource MAP_OBJECT_DEFAULT_NAME = new TextResource("en", "Unnamed point", "fr", "Point sans nom"); 

	public static final TextResource NAME_LABEL = new TextResource("en", "Name", "fr", "Nom"); 
	public static final TextResource NAME_PLACE_HOLDER = new TextResource("en", "Unnamed point", "fr", "Point sans nom");
	public static final TextResource OBSERVATIONS = new TextResource("en", "Observations", "fr", "Observations");
	/**
	 * In both languages the placeholder has the same text as the OBSERVATIONS label.
	 */
	public static final TextResource OBSERVATIONS_PLACE_HOLDER = new TextResource("en", "Observations", "fr", "Observations");
	public static final TextResource LOCATION = new TextResource("en", "Location (lat,long): ", "fr", "Localisation (lat,long): ");
	public static final TextResource CREATION_DATE = new TextResource("en", "Creation date:", "fr", "Date de création:");
	public static final TextResource CREATED_BY = new TextResource("en", "Created by", "fr", "Créé par");
	public static final TextResource NOT_AVAILABLE = new TextResource("en", "Not available", "fr", "Non disponible");
	public static final TextResource DESCRIPTION = new TextResource("en", "Description", "fr", "Description");
	/**
	 * One label followed by three choices, ordered from the narrowest audience to the widest.
	 */
	public static final TextResource VISIBLE_BY_LABEL = new TextResource("en", "Visible to", "fr", "Visible pour");
	public static final TextResource VISIBLE_BY_ONLY_YOU = new TextResource("en", "Only you", "fr", "Seulement vous");
	public static final TextResource VISIBLE_BY_YOUR_TEAM = new TextResource("en", "Your team", "fr", "Votre équipe");
	public static final TextResource VISIBLE_BY_EVERYBODY = new TextResource("en", "Everybody", "fr", "Tout le monde");

	public static final TextResource SAVE_BUTTON = new TextResource("en", "Save", "fr", "Sauvegarder");
	public static final TextResource DELETE_BUTTON = new TextResource("en", "Delete", "fr", "Supprimer");
	public static final TextResource CHANGE_ICON_BUTTON = new TextResource("en", "Change Icon", "fr", "Changer l'icône");
	public static final TextResource MOVE_BUTTON = new TextResource("en", "Move", "fr", "Déplacer");

	public static final TextResource SAVE_COMPLETED_TITLE = new TextResource("en", "Point saved.", "fr", "Point sauvegardé.");
	public static final TextResource SAVE_COMPLETED_MESSAGE = new TextResource("en", "Point has been saved successfully.", "fr", "Le point a été sauvegardé avec succès.");

	/**
	 * Titles and messages come in pairs sharing a prefix; the same pattern holds for the photo
	 * deletion, report, login and save-before-sharing prompts.
	 */
	public static final TextResource DELETE_CONFIRM_TITLE = new TextResource("en", "Delete point?", "fr", "Supprimer ce point ?");
	public static final TextResource DELETE_CONFIRM_MESSAGE = new TextResource("en", "Are you sure you want to delete this point from the map?", "fr", "Voulez-vous vraiment supprimer ce point de la carte ?");

	public static final TextResource DELETE_PHOTO_CONFIRM_TITLE = new TextResource("en", "Delete photo?", "fr", "Supprimer cette photo ?");
	public static final TextResource DELETE_PHOTO_CONFIRM_MESSAGE = new TextResource("en", "Are you sure you want to delete this photo?", "fr", "Voulez-vous vraiment supprimer cette photo ?");

	public static final TextResource SEND_REPORT_CONFIRM_TITLE = new TextResource("en", "Produce report?", "fr", "Créer le rapport ?");
	/**
	 * Each language keeps exactly one %s, where the email address goes, so a single formatting
	 * argument fits either text.
	 */
	public static final TextResource SEND_REPORT_CONFIRM_MESSAGE = new TextResource("en", "The report will be sent to you at the following email address: %s. Do you want to continue?", "fr", "Le rapport vous sera envoyé à l'adresse courriel suivante: %s. Voulez-vous continuer ?");
	public static final TextResource SEND_REPORT_SUCCESS_TITLE = new TextResource("en", "Report sent sucessfully.", "fr", "Rapport envoyé avec succès.");
	public static final TextResource SEND_REPORT_SUCCESS_MESSAGE = new TextResource("en", "You should receive it via email in a few minutes.", "fr", "Vous devriez le recevoir par courriel dans les minutes qui suivent.");

	public static final TextResource YOU_MUST_BE_LOGGED_IN_TITLE = new TextResource("en", "You are not logged in.", "fr", "Vous n'êtes pas connecté."); 
	public static final TextResource YOU_MUST_BE_LOGGED_IN_MESSAGE = new TextResource("en", "You must first login before modifying a point. Do you want to do it now?", "fr", "Vous devez tout d'abord vous connecter avant de pouvoir modifier un point. Voulez-vous le faire maintenant ?");
	/**
	 * Captions for the login prompt: the action button answers Yes and the cancel button defers
	 * with Later.
	 */
	public static final TextResource YOU_MUST_BE_LOGGED_ACTION_BUTTON = new TextResource("en", "Yes", "fr", "Oui"); 
	public static final TextResource YOU_MUST_BE_LOGGED_CANCEL_BUTTON = new TextResource("en", "Later", "fr", "Plus tard");

	public static final TextResource YOU_MUST_SAVE_FIRST_BEFORE_SHARING_TITLE = new TextResource("en", "Unsaved changes.", "fr", "Changements non sauvegardés."); 
	public static final TextResource YOU_MUST_SAVE_FIRST_BEFORE_SHARING_MESSAGE = new TextResource("en", "You must first save your changes before sharing the information.", "fr", "Vous devez d'abord sauvegarder vos changements avant de partager l'information.");
	
	/**
	 * The generic error text only says that something failed; the specific texts below add a retry
	 * hint, most of them a network check.
	 */
	public static final TextResource ERROR_HAS_OCCURRED = new TextResource("en", "An error has occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_SAVING_MAP_OBJECT = new TextResource("en", "An error occurred while saving this point. Please check your network connection and try again.", "fr", "Une erreur est survenue lors de la sauvegarde des informations. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
	public static final TextResource ERROR_DELETING_MAP_OBJECT = new TextResource("en", "An error occurred while deleting this point. Please check your network connection and try again.", "fr", "Une erreur est survenue lors de la suppression des informations. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
	public static final TextResource ERROR_ADDING_PHOTO = new TextResource("en", "An error has occurred while adding the photo. Please first check your network connection and try again. Contact technical support if the problem persists.", "fr", "Une erreur est survenue lors de l'ajout de la photo. Veuillez vérifier votre connextion réseau et essayer à nouveau. Contactez le support technique si le problème persiste.");
	public static final TextResource ERROR_REMOVING_PHOTO = new TextResource("en", "An error has occurred while removing the photo. Please first check your network connection and try again.", "fr", "Une erreur est survenue lors de la suppression de la photo. Veuillez vérifier votre connextion réseau et essayer à nouveau.");
	public static final TextResource ERROR_CHANGING_MAP_OBJECT_ICON = new TextResource("en", "An error occurred while changing icon. Please try again.", "fr", "Une erreur est survenue lors du changement d'icône. Veuillez ré-essayer.");
	public static final TextResource ERROR_SHARING_INFORMATION = new TextResource("en", "An error has occurred while preparing information to be shared. Please verify your network connection and try again.", "fr", "Une erreur est survenue lors de la préparation des informations à partager. Veuillez vérifier votre connexion réseau et essayer à nouveau.");
	public static final TextResource ERROR_MUST_BE_AUTHENTICATED_TO_RECEIVE_REPORT = new TextResource("en", "You must be logged in before receiving a report.", "fr", "Vous devez tout d'abord vous connecter avant de pouvoir recevoir un rapport.");
	/**
	 * Unlike the other error texts, this one holds only the advice to check the network and retry,
	 * with no statement of what failed.
	 */
	public static final TextResource ERROR_SENDING_REPORT = new TextResource("en", "Please check your network connection and try again.", "fr", "Veuillez vérifier votre connextion réseau et essayer à nouveau.");

	public static final TextResource PHOTO_SAVED_LOCALLY_TITLE = new TextResource("en", "Photo saved.", "fr", "La photo a été sauvegardée."); 
	/**
	 * Tells the user the photo waits on the device and is transferred once a network connection is
	 * detected.
	 */
	public static final TextResource PHOTO_SAVED_LOCALLY_MESSAGE = new TextResource("en", "Photo has been saved on your device. It will be transfered when a network connection is detected.", "fr", "La photo a été sauvegardée sur votre appareil. Elle sera transférée lorsqu'une connexion réseau sera détectée.");
}
