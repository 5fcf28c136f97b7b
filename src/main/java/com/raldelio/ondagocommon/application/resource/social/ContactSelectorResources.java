/*
 * Holds the English and French texts for the contact selector as public static final TextResource
 * constants, each built from alternating language codes and texts. There are no methods or
 * instance state, and callers read the constants directly. The texts cover two ways of picking a
 * person, searching the device contacts or typing an email, plus the errors and the contact-access
 * notice.
 */
package com.raldelio.ondagocommon.application.resource.social;

import com.raldelio.ondagocommon.resource.TextResource;

public class ContactSelectorResources {

	/**
	 * This has the same text as ShareYourLocationWithFriendsResources.CANCEL, but it is defined
	 * separately here.
	 */
	public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");
	
	/**
	 * These are the two tab labels, one for each way of choosing a recipient.
	 */
	public static final TextResource SEARCH_YOUR_CONTACTS_TAB = new TextResource("en", "Your contacts", "fr", "Vos contacts");
	public static final TextResource ENTER_EMAIL_TAB = new TextResource("en", "Email", "fr", "Courriel");
	
	public static final TextResource SEARCH_CONTACT_PLACE_HOLDER = new TextResource("en", "Search in your contacts", "fr", "Rechercher dans vos contacts");
	
	/**
	 * The label and field hint for typing an email by hand. ENTER_EMAIL_PLACE_HOLDER repeats the
	 * ENTER_EMAIL_TAB wording.
	 */
	public static final TextResource IF_YOU_KNOW_PERSON_EMAIL_LABEL = new TextResource("en", "If you know the email address of the person, please enter it here:", "fr", "Si vous connaissez l'adresse courriel de la personne, veuillez l'entrer ici:");
	public static final TextResource ENTER_EMAIL_PLACE_HOLDER = new TextResource("en", "Email", "fr", "Courriel");

	/**
	 * Despite the constant name SELECT_BUTTON, the displayed text is "Send" in English and
	 * "Envoyer" in French.
	 */
	public static final TextResource SELECT_BUTTON = new TextResource("en", "Send", "fr", "Envoyer");
	
	public static final TextResource ONLY_CONTACTS_WITH_EMAIL_SHOWN = new TextResource("en", "Only contacts with an email address specified will be shown.", "fr", "Seulement les contacts avec un courriel seront affichés.");

	
	/**
	 * These texts are for when access to the device contacts has been refused, and they direct the
	 * user to the device settings.
	 */
	public static final TextResource ERROR_ACCESS_NOT_GRANTED_TITLE = new TextResource("en", "Access to your contacts not granted.", "fr", "L'accès à vos contacts n'est pas permis.");
	public static final TextResource ERROR_ACCESS_NOT_GRANTED_MESSAGE = new TextResource("en", "Please go into your device settings to allow the app to access your contacts.", "fr", "Pour que l'application ait accès à vos contacts, vous devez activer la permission à partir des réglages de votre appareil.");
	
	
	/**
	 * These texts cover entering the email address of the signed-in account itself.
	 */
	public static final TextResource ERROR_SENDING_INVITATION_TO_THE_SAME_ACCOUNT_TITLE = new TextResource("en", "You can't send an invitation to yourself.", "fr", "Vous ne pouvez pas vous envoyer d'invitation à vous-même.");
	public static final TextResource ERROR_SENDING_INVITATION_TO_THE_SAME_ACCOUNT_MESSAGE = new TextResource("en", "The email you entered is the same email you use in this account. Please check the email you entered and try again", "fr", "Le courriel que vous avez saisi est le même courriel que vous utilisez dans ce compte. Veuillez vérifier le courriel que vous avez saisi et essayer de nouveau.");
	
	public static final TextResource CONTACT_LIST_USAGE_ALERT_TITLE = new TextResource("en", "Sharing app usage information", "fr", "Partage des informations d'utilisation de l'application");
	/**
	 * Each language's text is joined from several string literals with +. Every piece except the
	 * last ends with a space, so the sentences don't run together. Keep that trailing space when
	 * adding or splitting a piece.
	 */
	public static final TextResource CONTACT_LIST_USAGE_ALERT_TEXT = new TextResource("en", "In order to activate location sharing, we require access to your contact list. "
																										+ "Additionally, we will need to collect and store your contacts' email addresses when you send them an invitation. "
																										+ "This is necessary for the  location sharing feature to function properly. Please be assured that this information is under "
																										+ "no circumstances disclosed to third parties.", "fr", "Pour activer le partage de position, nous avons besoin d'accéder à votre liste de contacts. "
																																										+ "De plus, nous devrons collecter et stocker les adresses e-mail de vos contacts lorsque vous leur envoyez une invitation. "
																																										+ "Cela est nécessaire pour que le partage de position fonctionne correctement. Soyez assuré que ces informations ne sont en aucun cas divulguées à des tiers.");
	
}
