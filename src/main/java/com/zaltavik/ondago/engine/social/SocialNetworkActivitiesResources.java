/*
 * Holds the English and French texts that the social sharing screens look up through the resource
 * manager, each TextResource pairing a language code with its text.
 */
package com.zaltavik.ondago.engine.social;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Texts of the social network selection and sharing screens, in English and French.
 */
public class SocialNetworkActivitiesResources {

	public static final TextResource SELECT_SOCIAL_NETWORK_TITLE = new TextResource("en", "Share on", "fr", "Partager sur");
	public static final TextResource SHARE_TITLE = new TextResource("en", "Share", "fr", "Partager");
	public static final TextResource MESSAGE_PLACE_HOLDER = new TextResource("en", "Write a message", "fr", "Écrivez un message");
	public static final TextResource SHARE_BUTTON = new TextResource("en", "Share", "fr", "Partager");
	/**
	 * Shared by the Cancel buttons of both screens.
	 */
	public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

}
