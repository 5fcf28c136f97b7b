package com.zaltavik.ondago.activity.settings;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Texts of the catalog settings screen that the shared settings resources do not have, in English
 * and French.
 */
public class SettingsActivityResources {

	public static final TextResource ACCOUNT = new TextResource("en", "Account", "fr", "Compte");
	public static final TextResource SIGN_IN = new TextResource("en", "Sign in", "fr", "Se connecter");
	public static final TextResource GENERAL = new TextResource("en", "General", "fr", "Général");
	public static final TextResource APP_SETTINGS = new TextResource("en", "Application settings", "fr", "Réglages de l'application");
	public static final TextResource OPEN_LINKS_IN_EXTERNAL_BROWSER = new TextResource("en", "Open links in the external browser", "fr", "Ouvrir les liens dans le navigateur externe");
	public static final TextResource ABOUT = new TextResource("en", "About", "fr", "À propos");

}
