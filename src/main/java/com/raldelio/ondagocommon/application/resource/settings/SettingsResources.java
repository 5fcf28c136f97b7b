/*
 * Holds the fixed English and French texts for restoring purchases from the settings screen, each
 * built once from alternating language-code and text arguments.
 */
package com.raldelio.ondagocommon.application.resource.settings;

import com.raldelio.ondagocommon.resource.TextResource;

public class SettingsResources {
	public static final TextResource RESTORE_YOUR_PURCHASES = new TextResource("en", "Restore your purchases", "fr", "Récupérer vos achats");

	/**
	 * The success case needs only a title, while the failure case pairs a short title with a
	 * separate message telling the user to check the network and retry.
	 */
	public static final TextResource RESTORE_YOUR_PURCHASES_SUCCESS_TITLE = new TextResource("en", "Your purchases have been restored successfully.", "fr", "Vos achats ont été récupérés avec succès.");
	public static final TextResource RESTORE_YOUR_PURCHASES_FAILURE_TITLE = new TextResource("en",  "An error occurred.", "fr", "Une erreur est survenue.");
	public static final TextResource RESTORE_YOUR_PURCHASES_FAILURE_MESSAGE = new TextResource("en",  "Please verify your network connection and try again.", "fr", "Veuillez vérifier votre connextion réseau et ré-essayer.");
}
