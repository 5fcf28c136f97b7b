/*
 * Holds the user-facing messages shown when a permission check fails or a login is needed to open
 * a report or an emergency report, each text given in English and French.
 */
package com.raldelio.ondagocommon.security;

import com.raldelio.ondagocommon.resource.TextResource;

public class SecurityResources {
    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public SecurityResources() {
    }

    /**
     * Each TextResource takes alternating language-code and text arguments; the French accents are
     * written as Unicode escapes so the source stays ASCII. The CHECK_PERMISSIONS_ texts ask the
     * user to check which account is connected, while the CHECK_ACCOUNT_ texts ask the user to log
     * in.
     */
    public static final TextResource
            MISSING_PERMISSIONS = new TextResource(
            "en",
            "You do not have the necessary permissions.",
            "fr",
            "Vous ne disposez pas des autorisations requises."
    ),

    CHECK_PERMISSIONS_ACCOUNT_FOR_TERRAIN_REPORT = new TextResource(
            "en",
            "Please, make sure you are properly connected to the appropriate account to access this report.",
            "fr",
            "Assurez-vous d'\u00eatre correctement connect\u00e9 au compte appropri\u00e9 afin d'acc\u00e9der \u00e0 ce signalement."
    ),

    CHECK_ACCOUNT_FOR_TERRAIN_REPORT = new TextResource(
            "en",
            "Please log in to access this report.",
            "fr",
            "Merci de vous connecter afin d'acc\u00e9der \u00e0 ce signalement."
    ),

    CHECK_PERMISSIONS_ACCOUNT_FOR_EMERGENCY = new TextResource(
            "en",
            "Please, make sure you are properly connected to the appropriate account to access this emergency report.",
            "fr",
            "Assurez-vous d'\u00eatre correctement connect\u00e9 au compte appropri\u00e9 afin d'acc\u00e9der \u00e0 ce rapport d'urgence."
    ),

    CHECK_ACCOUNT_FOR_EMERGENCY = new TextResource(
            "en",
            "Please log in to access this emergency report.",
            "fr",
            "Merci de vous connecter afin d'acc\u00e9der \u00e0 ce rapport d'urgence."
    )
            ;
}
