/*
 * Holds the English and French close button text, used when a disclaimer gives no label.
 */
package com.raldelio.ondagocommon.application.disclaimer;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Resources for the disclaimer package
 */
public class DisclaimerResources {

    public final static TextResource CLOSE
            = new TextResource("en", "Close",
            "fr", "Fermer");

}
