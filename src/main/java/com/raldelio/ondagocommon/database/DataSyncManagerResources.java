/*
 * Holds the user-facing texts for the sync manager, each a TextResource built from alternating
 * language code and text pairs, here English and French. DataSyncManager reads them through
 * ResourceManager.getString for its in-progress, completed, failed and needs-sync notifications.
 */
package com.raldelio.ondagocommon.database;

import com.raldelio.ondagocommon.resource.TextResource;

public class DataSyncManagerResources {
    public static final TextResource DATA_SYNC_IN_PROGRESS = new TextResource("en", "Data synchronization in progress.",
            "fr", "Synchronisation des données en cours.");

    public static final TextResource DATA_SYNC_COMPLETED = new TextResource("en", "Data synchronization has been completed.",
            "fr", "La synchronisation des données a été complétée.");
    
    public static final TextResource DATA_SYNC_FAILED = new TextResource("en", "Data synchronization has failed. A new attempt will be tried layer.",
            "fr", "La synchronisation des données a échouée. Une nouvelle tentative sera essayée plus tard.");

    /**
     * Used both as the message handed to the scheduled sync check and as the needs-sync
     * notification text.
     */
    public static final TextResource DATA_TO_SYNC = new TextResource("en", "Please open the app to complete data sync. (photos, trail reports, etc.).",
            "fr", "Veuillez démarrer l'application pour compléter la synchro des données. (photos, signalements, etc).");
}
