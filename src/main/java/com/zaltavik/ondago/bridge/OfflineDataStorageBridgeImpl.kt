/*
 * Adapts the engine's callback-based offline record store to the shared bridge interface,
 * returning a Promise for each operation. Every public method gets the store from the
 * application's engine and converts its inputs from the shared Kotlin models into the engine's own
 * record and filter classes. It then passes an anonymous callback that converts results back and
 * resolves the promise, or rejects it with a models-package OndagoError built from the engine
 * error's code and detail. The two internal converters form a matched pair: load and query use the
 * one toward Kotlin and save uses the one toward the engine, so a property copied in one direction
 * should also be copied in the other.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.data.offline.OfflineDataStorage
import com.zaltavik.models.promise.Promise
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.OfflineDataStorageBridge
import com.zaltavik.shared.offline.OfflineRecord
import com.zaltavik.shared.offline.OfflineRecordFieldValue
import com.zaltavik.shared.offline.OfflineRecordQueryFilter

class OfflineDataStorageBridgeImpl : OfflineDataStorageBridge {

    /**
     * Passes tenantId, recordIds and orderByFieldIds to the engine unchanged, nulls included, so
     * what a null means for each is up to the engine's load.
     */
    override fun load(tenantId: String?, recordIds: List<String>?, orderByFieldIds: Array<out String>?): Promise<List<OfflineRecord>> {
        return Promise<List<OfflineRecord>> { promise ->
            val offlineDataStorage = OndagoApplication.sharedInstance().getEngine().offlineDataStorage()
            offlineDataStorage.load(tenantId, recordIds, orderByFieldIds, object : OfflineDataStorage.LoadCallback {
                override fun handleSuccess(records: List<com.raldelio.ondagocommon.data.offline.OfflineRecord>?) {
                    val resultList = ArrayList<OfflineRecord>()
                    // A null record list from the engine is not treated as an error: the promise
                    // resolves with an empty list, the same as when no records match.
                    if (records != null) {
                        for (record in records) {
                            resultList.add(toKotlinOfflineRecord(record))
                        }
                    }
                    promise.resolve(resultList)
                }

                override fun handleFailure(error: com.raldelio.ondagocommon.error.OndagoError?) {
                    // If the engine reports failure with a null error, the promise is still
                    // rejected, with an OndagoError whose code and detail are both null.
                    promise.reject(com.zaltavik.models.error.OndagoError(error?.code, error?.detail))
                }
            })
        }
    }

    override fun query(tenantId: String, filters: List<OfflineRecordQueryFilter>?, orderByFieldIds: Array<out String>?, includeDeletedRecords: Boolean): Promise<List<OfflineRecord>> {
        return Promise<List<OfflineRecord>> { promise ->
            var javaFilters: MutableList<com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter>? = null

            if (filters != null) {
                javaFilters = ArrayList()
                for (filter in filters) {
                    // The when is an expression with no else branch, so each operator of the
                    // shared filter type must map one to one to its engine counterpart, and a new
                    // operator there needs a branch here before this compiles.
                    val javaOperator = when (filter.operator) {
                        OfflineRecordQueryFilter.Operator.EQUAL -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.EQUAL
                        OfflineRecordQueryFilter.Operator.GREATER_THAN -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.GREATER_THAN
                        OfflineRecordQueryFilter.Operator.GREATER_OR_EQUAL_THAN -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.GREATER_OR_EQUAL_THAN
                        OfflineRecordQueryFilter.Operator.LESS_THAN -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.LESS_THAN
                        OfflineRecordQueryFilter.Operator.LESS_OR_EQUAL_THAN -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.LESS_OR_EQUAL_THAN
                        OfflineRecordQueryFilter.Operator.LIKE -> com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter.Operator.LIKE
                    }

                    // Field id and value are copied as they are, only the operator is translated,
                    // and filters keep their original order.
                    javaFilters.add(com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter(filter.fieldId, javaOperator, filter.value))
                }
            }

            val offlineDataStorage = OndagoApplication.sharedInstance().getEngine().offlineDataStorage()
            // Success and failure are handled as in load: null records give an empty list, and
            // records are converted one by one in the engine's order.
            offlineDataStorage.query(tenantId, javaFilters, orderByFieldIds, includeDeletedRecords, object : OfflineDataStorage.LoadCallback {
                override fun handleSuccess(records: List<com.raldelio.ondagocommon.data.offline.OfflineRecord>?) {
                    val resultList = ArrayList<OfflineRecord>()
                    if (records != null) {
                        for (record in records) {
                            resultList.add(toKotlinOfflineRecord(record))
                        }
                    }
                    promise.resolve(resultList)
                }

                override fun handleFailure(error: com.raldelio.ondagocommon.error.OndagoError?) {
                    promise.reject(com.zaltavik.models.error.OndagoError(error?.code, error?.detail))
                }
            })
        }
    }

    /**
     * Converts every record to the engine's class first, then saves them under tenantId;
     * markAsDirty and immediate are forwarded untouched, and the promise resolves with Unit once
     * the engine reports success.
     */
    override fun save(tenantId: String, records: List<OfflineRecord>, markAsDirty: Boolean, immediate: Boolean): Promise<Unit> {
        return Promise<Unit> { promise ->
            val javaRecords = ArrayList<com.raldelio.ondagocommon.data.offline.OfflineRecord>()
            // An empty records list is not short-circuited, so the engine's save is still called
            // with an empty list.
            for (kotlinRecord in records) {
                javaRecords.add(toJavaOfflineRecord(kotlinRecord))
            }

            val offlineDataStorage = OndagoApplication.sharedInstance().getEngine().offlineDataStorage()
            offlineDataStorage.save(tenantId, javaRecords, markAsDirty, immediate, object : OfflineDataStorage.SaveCallback {
                override fun handleSuccess() {
                    promise.resolve(Unit)
                }

                override fun handleFailure(error: com.raldelio.ondagocommon.error.OndagoError?) {
                    promise.reject(com.zaltavik.models.error.OndagoError(error?.code, error?.detail))
                }
            })
        }
    }

    /**
     * Record ids need no conversion and go straight to the engine's deleteRecords; success
     * resolves with Unit, and failure maps the error as the other methods do.
     */
    override fun delete(tenantId: String, recordIds: List<String>): Promise<Unit> {
        return Promise<Unit> { promise ->
            val offlineDataStorage = OndagoApplication.sharedInstance().getEngine().offlineDataStorage()
            offlineDataStorage.deleteRecords(tenantId, recordIds, object : OfflineDataStorage.SaveCallback{
                override fun handleSuccess() {
                    promise.resolve(Unit)
                }

                override fun handleFailure(error: com.raldelio.ondagocommon.error.OndagoError?) {
                    promise.reject(com.zaltavik.models.error.OndagoError(error?.code, error?.detail))
                }
            })
        }
    }

    /**
     * Builds a new shared-model record and copies the id, the deleted and dirty flags, the last
     * update timestamp and each field value; the engine record is only read.
     */
    internal fun toKotlinOfflineRecord(javaOfflineRecord: com.raldelio.ondagocommon.data.offline.OfflineRecord): OfflineRecord {
        val kotlinOfflineRecord = OfflineRecord()
        kotlinOfflineRecord.id = javaOfflineRecord.getId()
        kotlinOfflineRecord.deleted = javaOfflineRecord.isDeleted()
        kotlinOfflineRecord.dirty = javaOfflineRecord.isDirty()
        kotlinOfflineRecord.lastUpdateTimestamp = javaOfflineRecord.getLastUpdateTimestamp()

        // Field values are added in the engine record's iteration order, each rebuilt from its
        // field id, field type and value.
        for (javaFieldValue in javaOfflineRecord.getFieldValues()) {
            kotlinOfflineRecord.addFieldValue(OfflineRecordFieldValue(javaFieldValue.getFieldId(), javaFieldValue.getFieldType(), javaFieldValue.getValue()))
        }

        return kotlinOfflineRecord
    }

    /**
     * Mirror of toKotlinOfflineRecord: copies the same four properties and every field value into
     * a new engine record, so the two converters stay symmetric.
     */
    internal fun toJavaOfflineRecord(kotlinOfflineRecord: OfflineRecord): com.raldelio.ondagocommon.data.offline.OfflineRecord {
        val javaOfflineRecord = com.raldelio.ondagocommon.data.offline.OfflineRecord()
        javaOfflineRecord.setId(kotlinOfflineRecord.id)
        javaOfflineRecord.setDeleted(kotlinOfflineRecord.deleted)
        javaOfflineRecord.setDirty(kotlinOfflineRecord.dirty)
        javaOfflineRecord.setLastUpdateTimestamp(kotlinOfflineRecord.lastUpdateTimestamp)

        for (kotlinFieldValue in kotlinOfflineRecord.fieldValues) {
            javaOfflineRecord.addFieldValue(com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue(kotlinFieldValue.fieldId, kotlinFieldValue.fieldType, kotlinFieldValue.value))
        }

        return javaOfflineRecord
    }
}
