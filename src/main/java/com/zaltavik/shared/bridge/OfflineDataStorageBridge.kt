package com.zaltavik.shared.bridge

import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.offline.OfflineRecord
import com.zaltavik.shared.offline.OfflineRecordQueryFilter

interface OfflineDataStorageBridge {
    /**
     * save is the only method here whose Promise is nullable, so callers must handle a null
     * result. Every method accepts a null tenantId.
     */
    fun save(
        tenantId: String?,
        records: List<OfflineRecord>,
        markAsDirty: Boolean,
        immediate: Boolean
    ): Promise<Unit>?

    fun load(
        tenantId: String?,
        recordIds: List<String>,
        orderByFieldIds: Array<String>
    ): Promise<List<OfflineRecord>>

    fun query(
        tenantId: String?,
        filters: List<OfflineRecordQueryFilter>,
        orderByFieldIds: Array<String>,
        includeDeletedRecords: Boolean
    ): Promise<List<OfflineRecord>>

    fun delete(
        tenantId: String?,
        recordIds: List<String>
    ): Promise<Unit>
}
