/*
 * Holds the five English and French texts that ImageSelectorController resolves through
 * ResourceManager: the list title, the select and cancel button labels, and the title and message
 * of the alert shown when Select is pressed with no image chosen.
 */
package com.raldelio.ondagocommon.application.imageselector;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Text resources used by {@link ImageSelectorController}.
 */
public class ImageSelectorResources {
	public static TextResource SELEC_AN_IMAGE = new TextResource(
			"en", "Please select an image",
			"fr", "Sélectionnez une image"
	);
	public static TextResource SELECT_BUTTON = new TextResource(
			"en", "Select",
			"fr", "Sélectionner"
	);
	public static TextResource CANCEL_BUTTON = new TextResource(
			"en", "Cancel",
			"fr", "Annuler"
	);
	public static TextResource ERROR_MUST_SELECT_ONE_TITLE = new TextResource(
			"en", "You must select an image.",
			"fr", "Vous devez sélectionner une image."
	);
	public static TextResource ERROR_MUST_SELECT_ONE_MESSAGE = new TextResource(
			"en", "Please select an image from the lists.",
			"fr", "Veuillez sélectionner un image à partir de la liste."
	);
}
