/*
 * English and French message texts for offline map download progress and outcomes, plus labels for
 * the pause and resume actions. MapToolController picks one of these for each operation event.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapToolResources {

    /**
     * Format placeholders: %s takes the tileset name, %.1f takes the progress number rounded to
     * one decimal, and %% prints a literal percent sign. For example, "Park" and 42.35 give
     * "Downloading offline map - Park ... 42.4%".
     */
    public static TextResource DOWNLOADING_OFFLINE_MAP = new TextResource("en", "Downloading offline map - %s ... %.1f%%", "fr", "Téléchargement de la carte hors ligne - %s ... %.1f%%");
    public static TextResource DOWNLOAD_OFFLINE_MAP_FAILED = new TextResource("en", "Offline map download failed.", "fr", "Le téléchargement de la carte hors ligne a échoué.");
    public static TextResource DOWNLOAD_OFFLINE_MAP_SUCCEEDED = new TextResource("en", "Offline map downloaded successfully.", "fr", "Le téléchargement de la carte hors ligne a réussi.");
    public static TextResource DOWNLOAD_OFFLINE_MAP_PAUSED = new TextResource("en", "Offline map download paused.", "fr", "Le téléchargement de la carte hors ligne a été suspendu.");
    public static TextResource DOWNLOAD_OFFLINE_MAP_CANCELLED = new TextResource("en", "Offline map download cancelled.", "fr", "Le téléchargement de la carte hors ligne a été annulé.");
    public static TextResource PAUSE_ACTION = new TextResource("en", "Pause", "fr", "Pause");
    /**
     * Label for the action on the paused-download message, which re-queues the operation.
     */
    public static TextResource RESUME_ACTION = new TextResource("en", "Resume", "fr", "Reprendre");

}
