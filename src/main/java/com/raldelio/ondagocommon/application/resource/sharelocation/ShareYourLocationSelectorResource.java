/*
 * Collects English and French texts for the location-sharing selector, covering network and
 * sign-in requirements, upgrade offers, map sections, a distance summary and the friends list.
 * Every field is a static final constant built from language-code and text pairs, and any
 * formatting is left to the caller.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

public class ShareYourLocationSelectorResource {
	/**
	 * Shown when there is no network; the French adds cellular or WiFi as examples, which the
	 * English leaves out.
	 */
	public static final TextResource SHARE_LOCATION_REQUIRES_NETWORK_CONNECTION = new TextResource("en", "Sharing your location require a network connection. Please connect to a network to be able to use this feature.", "fr", "Pour partager votre position, vous devez être connecté à un réseau. Veuillez vous connecter à un réseau cellulaire ou WiFi pour utiliser cette fonctionnalité.");
	/**
	 * Seeing friends' locations requires signing in first, which the sign-in button below offers.
	 */
	public static final TextResource YOU_MUST_FIRST_IDENTIFY_YOURSELF = new TextResource("en", "You must first identify yourself before seeing your friends locations.", "fr", "Vous devez tout d'abord vous identifier avant de pouvoir voir la position de vos amis.");
	public static final TextResource NO_FRIEND_SHARING_ITS_LOCATION_WITH_YOU = new TextResource("en", "No friends is sharing its location with you right now.", "fr", "Aucun ami ne partage sa position avec vous présentement.");




	/**
	 * Two alternative upgrade messages, one naming a premium offer and one naming a paid version;
	 * which one appears is up to the caller.
	 */
	public static final TextResource SHARE_LOCATION_AVAILABLE_VIA_PREMIUM = new TextResource("en", "Sharing your location with your friends will be available if you upgrade to Ondago+.", "fr", "Le partage de votre position avec vos amis sera possible en passant à l'offre Ondago+.");
	public static final TextResource SHARE_LOCATION_AVAILABLE_VIA_IN_APP_PURCHASE = new TextResource("en", "Sharing your location with your friends is available only with the Pro Version.", "fr", "Le partage de votre position avec vos amis n'est disponible qu'avec la version Pro.");





	/**
	 * Button labels that go with the upgrade messages; the field named for learning more actually
	 * asks the user to subscribe.
	 */
	public static final TextResource UPGRADE_TO_PREMIUM = new TextResource("en", "Upgrade to Ondago+", "fr", "Passer à l'offre Ondago+");
	public static final TextResource LEARN_MORE = new TextResource("en", "Subscribe to Pro Version", "fr", "S'abonner à la version Pro");
	public static final TextResource SIGN_IN = new TextResource("en", "Sign In", "fr", "Se connecter");





	/**
	 * The two section headers split friends into those visible on the current map and those who
	 * are not.
	 */
	public static final TextResource SHARE_LOCATION_TITLE = new TextResource("en", "Share your Location", "fr", "Partager votre position");
	public static final TextResource AVAILABLE_ON_MAP_SECTION = new TextResource("en", "Visible on this map", "fr", "Visible(s) sur cette carte");
	public static final TextResource UNAVAILABLE_ON_MAP_SECTION = new TextResource("en", "Not visible on this map", "fr", "Non visible(s) sur cette carte");
	/**
	 * Has one %s for a distance string the caller formats beforehand; no unit is added here.
	 */
	public static final TextResource DISTANCE_SUMMARY = new TextResource("en", "at %s", "fr", "à %s");


	/**
	 * Title and configure button for the list of friends who share their location, shown above the
	 * two map sections.
	 */
	public static final TextResource FRIENDS_LIST_TITLE_LABEL = new TextResource("en", "Friends sharing their location", "fr", "Amis partageant leur position");
	public static final TextResource CONFIGURE_BUTTON_LABEL = new TextResource("en", "Configure...", "fr", "Configurer...");

}
