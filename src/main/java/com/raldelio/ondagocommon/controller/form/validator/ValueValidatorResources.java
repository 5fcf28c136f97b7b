/*
 * Holds shared English and French validator messages as TextResource constants built from
 * language-code and text pairs; ComparisonValueValidator returns COMPARISON_ERROR and
 * MandatoryValueValidator returns REQUIRED_VALUE.
 */
package com.raldelio.ondagocommon.controller.form.validator;

import com.raldelio.ondagocommon.resource.TextResource;

public class ValueValidatorResources {
	public static final TextResource REQUIRED_VALUE = new TextResource(
			"en", "This field is mandatory",
			"fr", "Ce champ est obligatoire");

	public static final TextResource INVALID_EMAIL = new TextResource(
			"en", "This is not a valid email.",
			"fr", "L'adresse email n'est pas valide.");

	public static final TextResource COMPARISON_ERROR = new TextResource(
			"en", "Error on comparison",
			"fr", "Erreur lors de la comparaison");
}
