/*
 * Holds English and French text pairs for the About screen as shared constants, which the About
 * controller reads through the resource manager.
 */
package com.raldelio.ondagocommon.application.about;

import com.raldelio.ondagocommon.resource.TextResource;

public class AboutResources {

    public static final TextResource SUPPORT_EMAIL = new TextResource("en", "Support", "fr", "Support");
    /**
     * %s is filled with the version name given to setup, giving e.g. "Support - 2.1".
     */
    public static final TextResource SUPPORT_EMAIL_SUBJECT = new TextResource("en", "Support - %s", "fr", "Support - %s");
    public static final TextResource INFO_EMAIL = new TextResource("en", "Info", "fr", "Info");
    public static final TextResource INFO_EMAIL_SUBJECT = new TextResource("en", "Info - %s", "fr", "Info - %s");
    public static final TextResource WEB_SITE = new TextResource("en", "Web Site", "fr", "Site Web");
    public static final TextResource ALL_RIGHT_RESERVED = new TextResource("en", "All rights reserved ©%s", "fr", "Tous droits réservés ©%s");
    public static final TextResource MAPBOX_TELEMETRY_BUTTON = new TextResource("en", "Control Mapbox Telemetry", "fr", "Contrôler la télémétrie Mapbox");
    public static final TextResource PRIVACY_POLICY_BUTTON = new TextResource("en", "Privacy Policy", "fr", "Politique de confidentialité");
    public static final TextResource TERMS_OF_USE_BUTTON = new TextResource("en", "Terms of use", "fr", "Conditions d'utilisation");
}
