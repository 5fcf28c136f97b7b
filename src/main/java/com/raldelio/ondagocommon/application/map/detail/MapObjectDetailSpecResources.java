/*
 * Holds the bilingual (English and French) messages shown when a drawn shape has too few points to
 * save, one for lines and one for polygons. The geometry validator turns them into multi-value
 * text for its failure results.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectDetailSpecResources {
    public static final TextResource INVALID_SHAPE_MUST_HAVE_AT_LEAST_2_POINTS;
    public static final TextResource INVALID_SHAPE_MUST_HAVE_AT_LEAST_3_POINTS;

    static {
        // Each TextResource is built from alternating language-code and text arguments.
        INVALID_SHAPE_MUST_HAVE_AT_LEAST_3_POINTS = new TextResource(
                "en", "You must add at least 3 points to have a valid polygon before you can save.",
                "fr", "Vous devez ajouter 3 points sur la carte pour avoir un polygon valide avant de pouvoir sauvegarder les donn\u00e9es.");
        INVALID_SHAPE_MUST_HAVE_AT_LEAST_2_POINTS = new TextResource("en", "You must add at least 2 points to have a valid line before you can save.",
                "fr", "Vous devez ajouter 2 points sur la carte pour avoir une ligne valide avant de pouvoir sauvegarder les donn\u00e9es.");

    }
}
