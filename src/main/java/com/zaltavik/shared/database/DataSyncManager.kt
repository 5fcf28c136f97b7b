package com.zaltavik.shared.database

/**
 * Manages the synchronization of the data saved locally to the online storage.
 */
class DataSyncManager {

    /**
     * Schedules a sync of the data.
     * @param force whether to force the sync scheduling
     */
    fun scheduleSyncIfNecessary(force: Boolean) {}

    /**
     * Removes the scheduled sync
     */
    fun unscheduleSyncIfNecessary() {}

    /**
     * Sync the data exist in the local storage to the online storage.
     * @param doneCallback Reply callback
     */
    fun syncData(doneCallback: SyncDataDoneCallback?) {
    }

    /**
     * handleDone reports every outcome through one call, so callers read the three flags together
     * instead of expecting a separate failure method.
     */
    interface SyncDataDoneCallback {
        /**
         * When sync data operations are done
         * @param hadDataToSync Whether there was data to sync
         * @param networkConnectionAvailable Whether the network connection is available
         * @param syncCompleted Whether the whole sync process has completed
         */
        fun handleDone(
            hadDataToSync: Boolean,
            networkConnectionAvailable: Boolean,
            syncCompleted: Boolean
        )
    }
}
