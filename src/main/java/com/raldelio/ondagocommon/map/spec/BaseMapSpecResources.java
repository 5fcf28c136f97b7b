/*
 * Holds the shared English and French texts for the notice shown when a base layer style cannot be
 * downloaded without an internet connection.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.resource.TextResource;

public class BaseMapSpecResources {
    /**
     * Each TextResource here takes alternating language codes and texts, and these two fields are
     * not final, so they can be reassigned at runtime.
     */
    public static TextResource STYLE_DOWNLOAD_UNAVAILABLE_TITLE = new TextResource("en", "Internet connexion needed",
                                                                                   "fr", "Connexion internet nécessaire");
    public static TextResource STYLE_DOWNLOAD_UNAVAILABLE_MESSAGE = new TextResource("en", "This base layer is not available offline. You need internet connexion in order to enable this feature.", "fr", "Cette couche de base n'est pas disponible hors connexion. Vous avez besoin d'une connexion internet pour activer cette fonctionnalité.");
}
