/*
 * Holds the English and French text resources used for message titles and alert buttons;
 * ResourceManager.getString resolves them for display.
 */
package com.raldelio.ondagocommon.messaging;

import com.raldelio.ondagocommon.resource.TextResource;

public class MessagingResources {

    /**
     * Fallback title for report and emergency messages that carry no title of their own.
     */
    public static final TextResource NEW_REPORT_TITLE = new TextResource("en", "New Report",
            "fr", "Nouveau signalement"
    );

    public static final TextResource OPEN_MAP_BUTTON = new TextResource("en", "Open Map...",
            "fr", "Ouvrir la carte..."
    );

    public static final TextResource NAVIGATE_BUTTON = new TextResource("en", "Navigate...",
            "fr", "Naviguer..."
    );

    public static final TextResource CLOSE_BUTTON = new TextResource("en", "Close",
            "fr", "Fermer"
    );
}
