/*
 * Loads, queries, saves and deletes offline records by handing each call unchanged to a platform
 * bridge and returning its promise. setup must be called first, since the lateinit bridge is unset
 * until then.
 */
package com.zaltavik.shared.offline

import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.bridge.OfflineDataStorageBridge

class OfflineDataStorage {
    /**
     * Platform specific implementation for this manager.
     */
    private lateinit var bridge: OfflineDataStorageBridge

    /**
     * Initiate instance with necessary data.
     * @param bridge The bridge for this class to be used.
     */
    fun setup(bridge: OfflineDataStorageBridge) {
        // A later call replaces the bridge, so subsequent calls go to the new one.
        this.bridge = bridge
    }

    fun load(tenantId: String?, recordIds: List<String>?, orderByFieldIds: Array<String>?): Promise<List<OfflineRecord>> {
        return bridge.load(tenantId, recordIds, orderByFieldIds)
    }

    fun query(tenantId: String, filters: List<OfflineRecordQueryFilter>?, orderByFieldIds: Array<String>?, includeDeletedRecords: Boolean): Promise<List<OfflineRecord>> {
        return bridge.query(tenantId, filters, orderByFieldIds, includeDeletedRecords)
    }

    /**
     * markAsDirty and immediate pass straight to the bridge, so their effect depends on its
     * implementation.
     */
    fun save(tenantId: String, records: List<OfflineRecord>, markAsDirty: Boolean, immediate: Boolean): Promise<Unit> {
        return bridge.save(tenantId, records, markAsDirty, immediate)
    }


    fun delete(tenantId: String, recordIds: List<String>): Promise<Unit> {
        return bridge.delete(tenantId, recordIds)
    }

}
