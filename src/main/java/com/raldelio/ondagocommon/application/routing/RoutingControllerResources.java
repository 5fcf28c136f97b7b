/*
 * Localized English/French title for the confirmation that handleOSBack shows before discarding
 * unsaved editor changes.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.resource.TextResource;

public class RoutingControllerResources {

    public static final TextResource DISCARD_EDITING_CHANGE_TITLE = new TextResource(
            "en", "Discard editing changes ?",
            "fr", "Ignorer les modifications d'édition?");
}
