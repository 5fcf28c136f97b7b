/*
 * Supplies the English and French wording for the screen where a user follows athletes at an event
 * by bib number. It covers the instruction and input prompts, the list header, the message for a
 * map with no event, and title and message pairs for each failure the screen can report. Every
 * field is a static final constant built from language-code and text pairs, so the texts are fixed
 * at class load and shared by every reader.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

public class ReceiveSharedLocationForEventResources {
	/**
	 * Explains the feature in one sentence and only works if the followed person is sharing their
	 * location.
	 */
	public static final TextResource ENTER_FRIENDS_BIB_NUMBER_INSTRUCTION = 
			new TextResource(
					"en",   
					"If your friends are sharing their location, you can follow them live by entering their bib number here.", 
					"fr",   
					"Si vos amis partagent leur position, vous pouvez les suivre en direct en entrant leur numémo de dossard ici."
			);

	/**
	 * The input prompt, the add button labels and the placeholder all refer to the bib number, the
	 * only key this screen uses to find a person.
	 */
	public static final TextResource RESOURCE_ENTER_BIB_NUMBER_TO_ADD = new TextResource("en",   "Enter the bib number of the athlete to follow:", "fr",    "Entrez le numéro de dossard de l'athlète à suivre:");

	public static final TextResource RESOURCE_ADD_A_PERSON = new TextResource("en",   "Add a person", "fr",   "Ajouter une personne");
	public static final TextResource RESOURCE_ADD_BIB_NUMBER = new TextResource("en",   "Add a bib number", "fr",   "Ajouter un numéro de dossard");
	public static final TextResource RESOURCE_BIB_PLACE_HOLDER = new TextResource("en",   "Bib number", "fr",   "Numéro de dossard");
	public static final TextResource RESOURCE_FOLLOWED_PERSONS_LIST_HEADER = new TextResource("en",   "Followed persons", "fr",   "Personnes suivies");
	/**
	 * Plain informational text for a map without events, distinct from the error pair below that
	 * reports the same condition as a failure.
	 */
	public static final TextResource RESOURCE_NO_EVENT_FOUND_FOR_THIS_MAP = new TextResource("en",   "There is no event on this map for the moment.", "fr",   "Il n'y a aucun événement sur cette carte pour le moment.");

	/**
	 * Each error comes as a title plus a message; keeping both together lets a caller show an
	 * alert with a heading and an explanation.
	 */
	public static final TextResource RESOURCE_ERROR_NO_EVENT_FOUND_TITLE = new TextResource("en",   "No event found", "fr",   "Aucun événement trouvé");
	public static final TextResource RESOURCE_ERROR_NO_EVENT_FOUND_MESSAGE = new TextResource("en",   "No event could be found for this map. Please try again later.", "fr",   "Aucun événement n'a été trouvé pour cette carte. Veuillez ré-essayer plus tard.");
	public static final TextResource RESOURCE_ERROR_TITLE_PERSON_NOT_FOUND = new TextResource("en",   "Person not found", "fr",   "Personne introuvable");
	/**
	 * Covers a bib number that no athlete at the current event holds, as opposed to the duplicate
	 * case that follows.
	 */
	public static final TextResource RESOURCE_ERROR_MESSAGE_PERSON_NOT_FOUND = new TextResource("en",   "No athlete of this event has that bib number.", "fr",   "Aucun athlète de cet événement n'a ce numéro de dossard.");
	public static final TextResource RESOURCE_ERROR_TITLE_ALREADY_FOLLOWING_THAT_PERSON = new TextResource("en",   "Already followed", "fr",   "Déjà suivie");
	public static final TextResource RESOURCE_ERROR_MESSAGE_ALREADY_FOLLOWING_THAT_PERSON = new TextResource("en",   "You are already following this person.", "fr",   "Vous suivez déjà cette personne.");
	/**
	 * This title has no message of its own; the generic unexpected-error message on the next line
	 * is the only message here without a matching title.
	 */
	public static final TextResource RESOURCE_ERROR_TITLE_UNABLE_TO_ADD_ATTENDEE = new TextResource("en",   "Unable to add this person", "fr",   "Impossible d'ajouter cette personne");
	public static final TextResource RESOURCE_ERROR_MESSAGE_UNEXPECTED_ERROR_OCCURRED = new TextResource("en",   "An unexpected error occurred. Please try again.", "fr",   "Une erreur inattendue est survenue. Veuillez ré-essayer.");
	/**
	 * Removal failure pair; the message names the followed persons list so the user knows what was
	 * not changed.
	 */
	public static final TextResource RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_TITLE = new TextResource("en",   "Unable to remove this person", "fr",   "Impossible de retirer cette personne");
	public static final TextResource RESOURCE_ERROR_UNABLE_TO_DELETE_SHARED_LOCATION_MESSAGE = new TextResource("en",   "The person could not be removed from the followed persons. Please try again.", "fr",   "La personne n'a pas pu être retirée des personnes suivies. Veuillez ré-essayer.");
}
