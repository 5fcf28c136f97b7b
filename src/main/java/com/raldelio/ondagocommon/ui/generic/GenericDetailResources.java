/*
 * Holds the bilingual default title for a detail screen that creates new data.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.resource.TextResource;

public class GenericDetailResources {
    public static final TextResource DEFAULT_NEW_DATA_TITLE
            = new TextResource("en", "Add..", "fr", "Ajouter...");
}
