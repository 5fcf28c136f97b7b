/*
 * Splits offline records awaiting sync into ordered transactions, one per consecutive run of
 * records that share a datasource id. organizeByTransactions puts each record into one of four
 * buckets. The choice depends on whether its own id holds ":temp_id_" and whether a field value
 * refers to another temporary id. Each non-empty bucket then goes to createTransactionsForRecords,
 * and the results are concatenated. Because of the bucket order, records that only reference
 * temporary ids come after every record whose own id is temporary. Datasource ids are read with
 * EvoualaRestAPIUtils.getDatasourceIdFromRecordId.
 */
package com.raldelio.ondagocommon.service.evouala.module;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DataSyncTransactionOrganizer {
    /**
     * Sentinel that stands in for a null datasource id so grouping can compare with equals; it is
     * turned back into null before a transaction is built.
     */
    private static final String NO_DATASOURCE_ID = "__no_datasource__";

    /**
     * Each record lands in exactly one bucket, and order inside a bucket follows the input list.
     * Every record must have a non-null id, since getId() is dereferenced without a check. An
     * empty input gives an empty list.
     */
    public List<DataSyncTransaction> organizeByTransactions(List<OfflineRecord> recordsToSync) {
        List<DataSyncTransaction> transactions = new ArrayList<>();
        List<OfflineRecord> recordsWithoutTemporaryIds = new ArrayList<>();
        List<OfflineRecord> recordsWithTemporaryValue = new ArrayList<>();
        List<OfflineRecord> recordsWithTemporaryId = new ArrayList<>();
        List<OfflineRecord> recordsWithTemporaryIdAndValue = new ArrayList<>();
        for (OfflineRecord record : recordsToSync) {
            boolean idHasTemporaryId = record.getId().contains(":temp_id_");
            boolean recordHasTemporaryValues = false;
            List<OfflineRecordFieldValue> recordFieldValues = record.getFieldValues();
            if (recordFieldValues != null) {
                for (OfflineRecordFieldValue fieldValue : recordFieldValues) {
                    Object value = fieldValue.getValue();
                    // A value counts only when it is a String starting with "temp_id_" and is not
                    // the record's own temporary id. For id "a:ds:l:temp_id__x", a field holding
                    // "temp_id__x" is ignored, while "temp_id__y" flags the record.
                    if (value instanceof String && ((String) value).startsWith("temp_id_")
                            && !record.getId().endsWith(":" + value)) {
                        recordHasTemporaryValues = true;
                        break;
                    }
                }
            }
            // The two booleans give four cases, so exactly one branch matches for each record.
            if (!idHasTemporaryId && !recordHasTemporaryValues) {
                // record does not contain any temporary id
                recordsWithoutTemporaryIds.add(record);
            } else if (!idHasTemporaryId && recordHasTemporaryValues) {
                // record contains temporary datasource value
                recordsWithTemporaryValue.add(record);
            } else if (idHasTemporaryId && !recordHasTemporaryValues) {
                // record contains temporary datasourceId
                recordsWithTemporaryId.add(record);
            } else if (idHasTemporaryId && recordHasTemporaryValues) {
                // record contains both temporary datasourceId and temporary datasource value in some of its field values
                recordsWithTemporaryIdAndValue.add(record);
            }
        }
        // Buckets are emitted in this fixed order: no temporary ids, temporary id only, both,
        // temporary values only.
        if (recordsWithoutTemporaryIds.size() > 0) {
            transactions.addAll(createTransactionsForRecords(recordsWithoutTemporaryIds));
        }
        if (recordsWithTemporaryId.size() > 0) {
            transactions.addAll(createTransactionsForRecords(recordsWithTemporaryId));
        }
        if (recordsWithTemporaryIdAndValue.size() > 0) {
            transactions.addAll(createTransactionsForRecords(recordsWithTemporaryIdAndValue));
        }
        if (recordsWithTemporaryValue.size() > 0) {
            transactions.addAll(createTransactionsForRecords(recordsWithTemporaryValue));
        }
        return transactions;
    }

    /**
     * Only adjacent records are grouped, so datasource ids a, a, b, a give three transactions [a,
     * a], [b], [a] rather than two. Ids with no datasource part share the sentinel and end up with
     * a null datasource id.
     */
    private List<DataSyncTransaction> createTransactionsForRecords(List<OfflineRecord> records) {
        List<DataSyncTransaction> transactions = new ArrayList<>();
        List<OfflineRecord> currentRecords = null;
        String currentDatasourceId = null;
        for (OfflineRecord record : records) {
            String recordDatasourceId = EvoualaRestAPIUtils.getDatasourceIdFromRecordId(record.getId());
            if (recordDatasourceId == null) {
                recordDatasourceId = NO_DATASOURCE_ID;
            }
            // currentDatasourceId starts null and recordDatasourceId is never null here, so the
            // first record always opens a new group and currentRecords is set before any add.
            if (recordDatasourceId.equals(currentDatasourceId)) {
                currentRecords.add(record);
            } else {
                if (currentRecords != null && currentRecords.size() > 0) {
                    if (currentDatasourceId.equals(NO_DATASOURCE_ID)) {
                        currentDatasourceId = null;
                    }
                    transactions.add(new DataSyncTransaction(currentDatasourceId, currentRecords));
                }
                currentRecords = new ArrayList<>();
                currentRecords.add(record);
                currentDatasourceId = recordDatasourceId;
            }
        }
        // Flushes the last open group, which the loop itself never emits.
        if (currentRecords != null && currentRecords.size() > 0) {
            if (currentDatasourceId.equals(NO_DATASOURCE_ID)) {
                currentDatasourceId = null;
            }
            transactions.add(new DataSyncTransaction(currentDatasourceId, currentRecords));
        }
        return transactions;
    }

    /**
     * Pairs a datasource id, which may be null, with the records to send together; the list is
     * stored as given.
     */
    public static class DataSyncTransaction {
        private final String datasourceId;
        private final List<OfflineRecord> records;

        public DataSyncTransaction(String datasourceId, List<OfflineRecord> records) {
            this.datasourceId = datasourceId;
            this.records = records;
        }

        public String getDatasourceId() {
            return datasourceId;
        }

        public List<OfflineRecord> getRecords() {
            return records;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DataSyncTransaction that = (DataSyncTransaction) o;
            // datasourceId may be null, hence Objects.equals; records is dereferenced directly, so
            // it must be non-null.
            return Objects.equals(datasourceId, that.datasourceId) && records.equals(that.records);
        }

        @Override
        public int hashCode() {
            return Objects.hash(datasourceId, records);
        }
    }
}
