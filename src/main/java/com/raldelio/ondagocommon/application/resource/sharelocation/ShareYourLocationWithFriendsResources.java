/*
 * Holds the fixed English and French texts for the location-sharing screens as public static final
 * TextResource constants. Each constant is built from alternating language codes and texts. The
 * class has no methods or state of its own: callers read the constants directly, and they are
 * created once, when the class is first loaded. Most constants come in TITLE and MESSAGE pairs for
 * one dialog. Two texts carry %s format placeholders, which need matching arguments in the same
 * order for both languages.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Every constructor call passes "en" and its text first, then "fr" and its text. Swapping two
 * arguments would attach a text to the wrong language code, so keep each code next to its own
 * string.
 */
public class ShareYourLocationWithFriendsResources {
	/**
	 * This has the same wording as SHARE_MASTER_SWITCH_LABEL, but it is a separate constant, so
	 * either one can be reworded without touching the other.
	 */
	public static final TextResource SHARE_YOUR_LOCATION_TITLE = new TextResource("en", "Share your location", "fr", "Partager votre position");
	public static final TextResource YOU_MUST_FIRST_SIGN_IN_LABEL = new TextResource("en", "Before sharing your location with your friends, you must identifiy yourself first.", "fr", "Avant de pouvoir partager votre position avec vos amis, vous devez tout d'abord vous identifier.");
	public static final TextResource SIGN_IN_BUTTON = new TextResource("en", "Sign In", "fr", "Se connecter");
	/**
	 * The title, message and email field hint for the dialog that adds a friend by email address.
	 */
	public static final TextResource ADD_NEW_FRIEND_ALERT_TITLE = new TextResource("en", "Add a friend", "fr", "Ajouter un ami");
	public static final TextResource ADD_NEW_FRIEND_ALERT_MESSAGE = new TextResource("en", "Please enter the email adress of the friend you want to add:", "fr", "Veuillez entrer l'adresse courriel de l'ami que vous voulez ajouter:");
	public static final TextResource ADD_NEW_FRIEND_ALERT_PLACE_HOLDER = new TextResource("en", "Friend's email address", "fr", "Courriel de votre ami");
	
	/**
	 * There are two outcomes of sending an invitation: a first send, and a repeat request for an
	 * email that was already invited.
	 */
	public static final TextResource INVITE_SENT_TITLE = new TextResource("en", "Invitation sent.", "fr", "Invitation envoyée.");
	public static final TextResource INVITE_SENT_MESSAGE = new TextResource("en", "The invitation has been successfully sent to your friend.", "fr", "L'invitation a été envoyée avec succès à votre ami.");
	public static final TextResource INVITE_ALREADY_SENT_TITLE = new TextResource("en", "The invitation has already been send.", "fr", "L'invitation à déjà été envoyée");
	public static final TextResource INVITE_ALREADY_SENT_MESSAGE = new TextResource("en", "You have already submitted a request for this email.", "fr", "Vous avez déjà fait une demande pour cet email.");
	
	/**
	 * The %s is a String.format placeholder and takes one argument in both languages. For example,
	 * formatting with a name gives that name followed by " wants to share its location with you."
	 * Passing no argument to String.format would throw a MissingFormatArgumentException.
	 */
	public static final TextResource ACCEPT_FRIEND_REQUEST_TITLE = new TextResource("en", "%s wants to share its location with you.", "fr", "%s voudrait partager sa position avec vous.");
	public static final TextResource ACCEPT_FRIEND_REQUEST_MESSAGE = new TextResource("en", "Do you accept? You will also be able to share your location with this person.", "fr", "Est-ce que vous acceptez ? Vous pourrez également partager votre position avec cette personne.");
	/**
	 * These are confirmation texts for two different deletions: a pending invitation, and an
	 * accepted friend.
	 */
	public static final TextResource ARE_YOU_SURE_DELETE_FRIEND_REQUEST_TITLE = new TextResource("en", "Delete friend request?", "fr", "Supprimer l'invitation ?");
	public static final TextResource ARE_YOU_SURE_DELETE_FRIEND_REQUEST_MESSAGE = new TextResource("en", "Are you sure you want to delete this invitation?", "fr", "Voulez-vous vraiment supprimer cette invitation ?");
	public static final TextResource ARE_YOU_SURE_DELETE_FRIEND_TITLE = new TextResource("en", "Delete friend?", "fr", "Supprimer un ami ?");
	public static final TextResource ARE_YOU_SURE_DELETE_FRIEND_MESSAGE = new TextResource("en", "Are you sure you want to remove this friend from your list?", "fr", "Voulez-vous vraiment supprimer cet ami de votre liste ?");

	public static final TextResource FRIENDS_LIST_LABEL = new TextResource("en", "Share your location with:", "fr", "Partager votre position avec:");
	public static final TextResource SHARE_MASTER_SWITCH_LABEL = new TextResource("en", "Share your location", "fr", "Partager votre position");
	/**
	 * These are generic button labels. CANCEL has the same text as BUY_ONDAGO_PREMIUM_CANCEL but
	 * is kept as its own constant.
	 */
	public static final TextResource ADD = new TextResource("en", "Add", "fr", "Ajouter");
	public static final TextResource CANCEL = new TextResource("en", "Cancel", "fr", "Annuler");
	
	public static final TextResource INVITATION_SENT = new TextResource("en", "Invitation sent", "fr", "Invitation envoyée");
	/**
	 * Unlike ACCEPT_FRIEND_REQUEST_TITLE, this has no %s placeholder, and in both languages the
	 * text starts mid-sentence with a lowercase verb.
	 */
	public static final TextResource INVITATION_RECEIVED = new TextResource("en", "wants to add you on his/her friends list.", "fr", "veut vous ajouter à sa liste d'amis.");
	public static final TextResource ACCEPT = new TextResource("en", "Accept", "fr", "Accepter");
	public static final TextResource DECLINE = new TextResource("en", "Decline", "fr", "Refuser");
	
	public static final TextResource INVITE_FRIEND_TITLE = new TextResource("en", "Invite a friend", "fr", "Inviter un ami");
	
	/**
	 * The English and French texts are identical here, but both language entries are still
	 * supplied so the call keeps the same four-argument shape as every other constant.
	 */
	public static final TextResource BUY_ONDAGO_PREMIUM_TITLE = new TextResource("en", "Ondago+", "fr", "Ondago+");
	public static final TextResource BUY_ONDAGO_PREMIUM_MESSAGE = new TextResource("en", "Location sharing is available to our Ondago+ users.", "fr", "Le partage de position est disponible pour nos usagers Ondago +.");
	public static final TextResource BUY_ONDAGO_PREMIUM_LEARN_MORE = new TextResource("en", "Learn more...", "fr", "En savoir plus...");
	public static final TextResource BUY_ONDAGO_PREMIUM_CANCEL = new TextResource("en", "Cancel", "fr", "Annuler");
	
	public static final TextResource FRIEND_ALREADY_IN_YOUR_LIST_TITLE = new TextResource("en", "Friend already in your list.", "fr", "Cette personne est déjà dans votre liste.");
	public static final TextResource FRIEND_ALREADY_IN_YOUR_LIST_MESSAGE = new TextResource("en", "You already added this person to your friend list. You can share your location with him/her.", "fr", "Vous avez déjà ajouté cette personne à votre liste d'amis. Vous pouvez donc dès maintenant partager votre position avec elle.");
	public static final TextResource CONTACT_SELECTOR_SELECTION_CONFIRMATION_TITLE = new TextResource("en", "Invite this person?", "fr", "Inviter cette personne ?");
	/**
	 * There are two placeholders, filled in order. The first %s takes the person and the second
	 * takes the email address. For example, arguments (name, address) read "sent to name using
	 * this email address". The French text keeps the same order, so one argument list works for
	 * both languages.
	 */
	public static final TextResource CONTACT_SELECTOR_SELECTION_CONFIRMATION_MESSAGE = new TextResource("en", "An invitation email will be sent to %s using this email %s. Do you want to continue?", "fr", "Un courriel d'invitation sera envoyé à %s en utilisant l'adresse suivante: %s. Est-ce que vous voulez continuer ?");

	/**
	 * Every ERROR_*_TITLE below repeats this generic wording, but each has its own constant, so
	 * one error's title can be changed without affecting the others.
	 */
	public static final TextResource ERROR_UNABLE_TO_START_SHARING_LOCATION_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_UNABLE_TO_START_SHARING_LOCATION_MESSAGE = new TextResource("en", "Unable to start sharing your location. Please verify your network connection.", "fr", "Impossible de démarrer le partage de position. Veuillez vérifier votre connexion réseau.");
	
	/**
	 * The message differs from the start-sharing error above: this one is about stopping the share
	 * with one friend.
	 */
	public static final TextResource ERROR_UNABLE_TO_STOP_SHARING_LOCATION_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_UNABLE_TO_STOP_SHARING_LOCATION_MESSAGE = new TextResource("en", "Unable to stop sharing your location with this friend. Please verify your network connection.", "fr", "Impossible de terminer le partage de position avec cet ami. Veuillez vérifier votre connexion réseau.");
	
	public static final TextResource ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_UNABLE_TO_LOAD_FRIENDS_LIST_MESSAGE = new TextResource("en", "Unable to load your list of friends.", "fr", "Impossible de charger votre liste d'amis.");
	
	/**
	 * This message points to an invalid email address as the likely cause, rather than the
	 * network.
	 */
	public static final TextResource ERROR_UNABLE_TO_SEND_INVITATION_MAIL_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_UNABLE_TO_SEND_INVITATION_MAIL_MESSAGE = new TextResource("en", "Unable to send the invitation. Please ensure that you have entered a valid email address.", "fr", "Impossible d'envoyer l'invitation. Assurez-vous d'avoir entré une adresse courriel valide.");
	
	public static final TextResource ERROR_CONFIRM_FRIENDSHIP_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	/**
	 * This tells the user to reopen the emailed link, not to check the network like the decline
	 * error below.
	 */
	public static final TextResource ERROR_CONFIRM_FRIENDSHIP_MESSAGE = new TextResource("en", "Please try to click on the link you received in your email again.", "fr", "Veuillez essayer à nouveau en cliquant sur le lien que vous avez reçu par courriel.");
	
	public static final TextResource ERROR_DECLINE_FRIENDSHIP_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_DECLINE_FRIENDSHIP_MESSAGE = new TextResource("en", "Please check your network connection and try again.", "fr", "Veuillez vérifier votre connexion réseau et essayer à nouveau.");
	
	public static final TextResource ERROR_DELETING_FRIEND_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_DELETING_FRIEND_MESSAGE = new TextResource("en", "An error occurred while trying to remove this friend. Please try again.", "fr", "Une erreur est survenue lors de la suppression de cet ami. Veuillez essayer à nouveau.");
	
	/**
	 * This pairs with ARE_YOU_SURE_DELETE_FRIEND_REQUEST_*, in the same way that
	 * ERROR_DELETING_FRIEND_* pairs with ARE_YOU_SURE_DELETE_FRIEND_*.
	 */
	public static final TextResource ERROR_DELETING_FRIEND_REQUEST_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_DELETING_FRIEND_REQUEST_MESSAGE = new TextResource("en", "An error occurred while tryind to delete this friend request. Please try again.", "fr", "Une erreur est survenue lors de la suppression de cette invitation. Veuillez essayer à nouveau.");

	/**
	 * This covers a failed server check of whether location sharing is available, which is
	 * separate from the BUY_ONDAGO_PREMIUM_* texts.
	 */
	public static final TextResource ERROR_VALIDATING_ONDAGO_PREMIUM_TITLE = new TextResource("en", "An unexpected error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource ERROR_VALIDATING_ONDAGO_PREMIUM_MESSAGE = new TextResource("en", "Unable to contact server to validate if sharing your location is available.", "fr", "Impossible de contacter le serveur pour validater si le partage de position est disponible.");
	
	
	/**
	 * These are standalone texts with no TITLE/MESSAGE pairing: a generic heading and two device
	 * identifier results.
	 */
	public static final TextResource WARNING = new TextResource("en", "Warning", "fr", "Avertissement");
	public static final TextResource ERROR_DEVICE_NOT_FOUND = new TextResource("en", "Device not found", "fr", "Identifiant non reconnu");
	public static final TextResource SUCCES_DEVICE_FOUND = new TextResource("en", "Device is Valid", "fr", "Identifiant valide");
	
	/**
	 * This label ends with a colon in both languages, so the interval value is expected to follow
	 * it.
	 */
	public static final TextResource UPDATE_INTERVAL_LABEL = new TextResource("en", "Update interval :", "fr", "Mise à jour :");
}
