/*
 * English and French texts for a telemetry choice: a paragraph explaining that the Mapbox SDK
 * collects anonymous usage data that can be switched off, the switch caption, and a label leading
 * to more information.
 */
package com.raldelio.ondagocommon.application.settings;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapboxTelemetryResources {
    public static final TextResource EXPLANATION = new TextResource("en", "This app uses the Mapbox SDK to render its map content. This SDK is collecting annonymous usage data. You can turn on/off this data collection here.", "fr", "Cette application utilise le SDK de Mapbox pour afficher le contenu des cartes. Ce SDK collecte des données d'utilisation anonymes. Vous pouvez activer/désactiver cette collecte de données ici.");
    public static final TextResource SWITCH_LABEL = new TextResource("en", "Activate Mapbox telemetry", "fr", "Activer la télémétrie Mapbox");
    public static final TextResource MORE_INFORMATION_LABEL = new TextResource("en", "More information...", "fr", "Plus d'information...");
}
