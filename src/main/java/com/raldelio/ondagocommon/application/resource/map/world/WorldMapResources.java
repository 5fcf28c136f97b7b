package com.raldelio.ondagocommon.application.resource.map.world;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Localized text for the world map screen. Each entry carries an English and a French variant.
 */
public class WorldMapResources {

    /**
     * Message to be displayed to the user when he attempts to use the world map but no network
     * is available.
     */
    public static final TextResource NETWORK_CONNECTION_REQUIRED = new TextResource(
            "en", "A network connection is required to access the world map.\n\nPlease connect to a WiFi or a cellular network.",
            "fr", "Une connexion réseau est nécessaire pour accéder à la carte du monde.\n\nVeuillez vous connecter à un réseau WiFi ou cellulaire.");

}
