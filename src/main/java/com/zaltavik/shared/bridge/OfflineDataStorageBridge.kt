/*
 * Declares the platform storage for offline records, kept per tenant: saving, loading by id,
 * filtered queries and deletion, with each operation finishing through a Promise.
 */
package com.zaltavik.shared.bridge

import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.offline.OfflineRecord
import com.zaltavik.shared.offline.OfflineRecordQueryFilter

interface OfflineDataStorageBridge {
    /**
     * Only load accepts a null tenantId; load and query pass null ids, filters and orders on
     * unchanged.
     */
    fun save(
        tenantId: String,
        records: List<OfflineRecord>,
        markAsDirty: Boolean,
        immediate: Boolean
    ): Promise<Unit>

    fun load(
        tenantId: String?,
        recordIds: List<String>?,
        orderByFieldIds: Array<out String>?
    ): Promise<List<OfflineRecord>>

    /**
     * Only query takes the includeDeletedRecords flag; load has no such option.
     */
    fun query(
        tenantId: String,
        filters: List<OfflineRecordQueryFilter>?,
        orderByFieldIds: Array<out String>?,
        includeDeletedRecords: Boolean
    ): Promise<List<OfflineRecord>>

    /**
     * Unlike load, delete needs both a tenantId and a non-null list of record ids.
     */
    fun delete(
        tenantId: String,
        recordIds: List<String>
    ): Promise<Unit>
}
