/*
 * Supplies the English and French title and question for the yes/no alert asking whether to save
 * form data before a foreign list opens.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.resource.TextResource;

public class ForeignListPreClickResources {
    public static TextResource DATA_MUST_BE_SAVED_FIRST_TITLE = new TextResource(
            "en", "To continue, data must first be saved.",
            "fr", "Pour continuer, les données doivent d'abord être sauvegardée.");
    public static TextResource DATA_MUST_BE_SAVED_FIRST_MESSAGE = new TextResource(
            "en", "Do you want to do it now?",
            "fr", "Voulez-vous le faire maintenant ?");
}
