/*
 * Each constant is built from alternating language codes and texts, and is read through
 * ResourceManager.getString on the access code list screen for the empty label, the removal dialog
 * title and its two buttons.
 */
package com.zaltavik.ondago.activity.accesscode;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Texts of the access code list screen, in English and French.
 */
public class AccessCodeListActivityResources {

	public static final TextResource NO_ACCESS_CODE = new TextResource("en", "No access code yet.", "fr", "Aucun code d'accès pour le moment.");
	public static final TextResource REMOVE_ACCESS_CODE_TITLE = new TextResource("en", "Remove this access code?", "fr", "Supprimer ce code d'accès ?");
	public static final TextResource REMOVE_BUTTON = new TextResource("en", "Remove", "fr", "Supprimer");
	public static final TextResource CANCEL_BUTTON = new TextResource("en", "Cancel", "fr", "Annuler");

}
