/*
 * Holds the English and French texts for the map screen's confirmation alerts. Each one is a
 * shared constant TextResource built from alternating pairs of language code and text.
 */
package com.zaltavik.ondago.application.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class NewMapActivityResources {

	// alerts
	public static final TextResource DISCARD_RECORD_CHANGE_TITLE = new TextResource("en", "Discard record changes?", "fr", "Ignorer les modifications d'enregistrement?");
	public static final TextResource DISCARD_EDITING_CHANGE_TITLE = new TextResource("en", "Discard editing changes?", "fr", "Ignorer les modifications d'édition?");
	public static final TextResource DISCARD_RECORD_CHANGE_MESSAGE = new TextResource("en", "Changes to your activity have not been saved, are you sure you want to lose those changes?",
			"fr", "Les modifications apportées à votre activité n'ont pas été enregistrées, êtes-vous sûr de vouloir perdre ces modifications?");

	/**
	 * Title and message for the prompt that ends point editing. They are paired by name with the
	 * message constant below.
	 */
	public static final TextResource CLOSE_POINT_ADDITION_TITLE = new TextResource("en", "Do you want to stop edition?", "fr", "Voulez-vous vraiment terminer l'édition ?");
	public static final TextResource CLOSE_POINT_ADDITION_MESSAGE = new TextResource("en", "Make sure you saved all your data.", "fr", "Assurez-vous d'avoir sauvegardé toutes vos données.");

	/**
	 * A single question for leaving the map, with no matching message constant.
	 */
	public static final TextResource RETURN_TO_APPS_LIST = new TextResource("en", "Do you really want to leave this map?", "fr", "Voulez-vous vraiment quitter cette carte?");

}
