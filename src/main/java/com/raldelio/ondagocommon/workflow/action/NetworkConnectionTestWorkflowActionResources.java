/*
 * Holds the English and French text of the message shown while the network connection is being
 * checked.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.resource.TextResource;

public class NetworkConnectionTestWorkflowActionResources {

    public static final TextResource CHECKING_NETWORK_CONNECTION = new TextResource("en", "Checking network connection...",
            "fr", "Vérification de la connextion réseau...");
}
