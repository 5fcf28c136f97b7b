/*
 * Keeps a local table mapping temporary record ids to server-assigned real ids, stored through
 * OfflineDataStorage under the tenant "TemporaryIdHandler". generateTemporaryId saves a
 * placeholder entry whose realId field is -1. saveRealId or saveRealIds later save the same entry
 * again with the real id. replaceTemporaryIdsByRealIds reads every entry with a known real id and
 * rewrites copies of the given records, both their ids and their field values. It also returns the
 * ids it applied, which deleteTemporaryIds can then remove. Every operation returns a Promise
 * resolved or rejected from the storage callback.
 */
package com.raldelio.ondagocommon.service.evouala.module;

import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class TemporaryIdHandler {
    /**
     * Value kept in the realId field while no real id is known; entries holding it are skipped
     * during replacement.
     */
    public static final Integer UNDEFINED_ID = -1;
    /**
     * Tenant name under which every id-mapping record is saved, loaded and deleted.
     */
    public static final String TENANT_ID = "TemporaryIdHandler";
    public static final String REAL_ID_FIELD = "realId";
    /**
     * Prefix added to a temporary id to form the storage record id. replaceTemporaryIdsByRealIds
     * strips it and deleteTemporaryIds adds it back, so createRecord and those two places must
     * agree.
     */
    public static final String RECORD_ID_PREFIX = "EvoualRestAPIService_generatedId_";
    private final OfflineDataStorage offlineDataStorage;

    public TemporaryIdHandler(OfflineDataStorage offlineDataStorage) {
        this.offlineDataStorage = offlineDataStorage;
    }

    /**
     * Resolves with "temp_id__" plus a random UUID, without the storage prefix, and only after the
     * placeholder is saved. A save failure rejects with the storage error instead, so callers
     * never get an id with no stored entry.
     */
    public Promise<String> generateTemporaryId() {
        return new Promise<>(promiseCallback -> {
            String uuid = UUID.randomUUID().toString();
            String generatedId = "temp_id__" + uuid;
            OfflineRecord generatedIdRecord = createRecord(generatedId, null);
            offlineDataStorage.save(
                    TENANT_ID,
                    ArrayUtils.newList(generatedIdRecord),
                    false,
                    true,
                    new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(generatedId);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    }
            );
        });
    }

    /**
     * Starts one saveRealId per map key, then resolves once Promise.all resolves and rejects with
     * the error it reports. A null or empty map resolves at once without touching storage.
     */
    public Promise<Void> saveRealIds(final Map<String, Integer> realIds) {
        return new Promise<>(promiseCallback -> {
            if (realIds != null && realIds.size() != 0) {
                List<Promise<Void>> promises = new ArrayList<>();
                for (String generatedId : realIds.keySet()) {
                    // A null value in the map is stored as -1 by createRecord, so that entry still
                    // counts as unresolved.
                    Promise<Void> saveRealIdPromise = saveRealId(generatedId, realIds.get(generatedId));
                    promises.add(saveRealIdPromise);
                }
                Promise.all(promises).then(response -> {
                    promiseCallback.resolve(null);
                }).error(error -> {
                    promiseCallback.reject(error);
                });
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    /**
     * Builds the same record id as generateTemporaryId, so the saved record carries the real id
     * under the placeholder's id.
     */
    public Promise<Void> saveRealId(String generatedId, Integer realId) {
        return new Promise<>(promiseCallback -> {
            OfflineRecord generatedIdRecord = createRecord(generatedId, realId);
            offlineDataStorage.save(
                    TENANT_ID,
                    Arrays.asList(generatedIdRecord),
                    false,
                    true,
                    new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    }
            );
        });
    }

    /**
     * Loads every entry under the tenant, keeps those whose realId is not -1, and applies them to
     * copies of the given records. The result holds the rewritten records in input order and each
     * temporary id that matched at least once, without duplicates. A load failure rejects with the
     * storage error.
     */
    public Promise<RemplacementResult> replaceTemporaryIdsByRealIds(final List<OfflineRecord> records) {
        return new Promise<>(promiseCallback -> {
            // Replace temporary ids by real ids (For edit syncs and foreign key references)
            offlineDataStorage.load(
                    TENANT_ID,
                    null,
                    null,
                    new OfflineDataStorage.LoadCallback() {
                        @Override
                        public void handleSuccess(List<OfflineRecord> offlineRecords) {
                            // Get all temporary ids to replace to real ids
                            final Map<String, Integer> temporaryIds = new HashMap<String, Integer>();
                            for (OfflineRecord idRecord : offlineRecords) {
                                // Entries without a realId field fall back to UNDEFINED_ID and are
                                // skipped like placeholders.
                                Integer realId = idRecord.getFieldValue(REAL_ID_FIELD, UNDEFINED_ID);
                                if (!UNDEFINED_ID.equals(realId)) {
                                    // Remove prefix, we don't use it here
                                    String temporaryId = idRecord.getId().replace(RECORD_ID_PREFIX, "");
                                    temporaryIds.put(temporaryId, realId);
                                }
                            }

                            // Start the record replacement process
                            List<OfflineRecord> newOfflineRecords = new ArrayList<>();
                            List<String> usedTemporaryIds = new ArrayList<>();
                            for (OfflineRecord record : records) {
                                // Each input record is copied with
                                // OfflineRecord.fromOfflineRecord, and the changes below are made
                                // on that copy.
                                OfflineRecord newRecord = OfflineRecord.fromOfflineRecord(record);
                                newOfflineRecords.add(newRecord);

                                // Replace temporary record ids with real record ids, so that a feature
                                // created offline is synced with its real id once it has been inserted.
                                // At this point, we ignore the datasource id
                                for (String temporaryId : temporaryIds.keySet()) {
                                    if (newRecord.getId().endsWith(temporaryId)) {
                                        Integer realId = temporaryIds.get(temporaryId);
                                        newRecord.setId(newRecord.getId().replace(temporaryId, realId.toString()));
                                        // The loop stops only when a temporary id is used for the
                                        // first time; if it was already recorded, the remaining
                                        // keys are still tested against the rewritten id.
                                        if (!usedTemporaryIds.contains(temporaryId)) {
                                            usedTemporaryIds.add(temporaryId);
                                            break;
                                        }
                                    }
                                }

                                // Replace temporary ids with real ids in field values, so that references
                                // (foreign keys for example) point to real record ids.
                                // At this point, we ignore the datasource id
                                List<OfflineRecordFieldValue> fieldValues = newRecord.getFieldValues();
                                if (fieldValues != null) {
                                    // A field value must equal a temporary id exactly, unlike the
                                    // suffix match on record ids. A match is replaced by the
                                    // Integer real id, so the value changes from String to
                                    // Integer, and the first matching key wins.
                                    for (OfflineRecordFieldValue fieldValue : fieldValues) {
                                        Object value = fieldValue.getValue();
                                        for (String temporaryId : temporaryIds.keySet()) {
                                            // temporary value is replaced then marked as used
                                            if (ObjectUtils.areValuesEqual(temporaryId, value)) {
                                                Integer realId = temporaryIds.get(temporaryId);
                                                fieldValue.setValue(realId);
                                                if (!usedTemporaryIds.contains(temporaryId)) {
                                                    usedTemporaryIds.add(temporaryId);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Callers can pass usedTemporaryIds to deleteTemporaryIds to drop
                            // exactly the entries applied here.
                            promiseCallback.resolve(new RemplacementResult(newOfflineRecords, usedTemporaryIds));
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    }
            );
        });
    }

    /**
     * Adds the storage prefix back to each temporary id to form the record ids to delete; the list
     * must be non-null, since it is iterated directly.
     */
    public Promise<Void> deleteTemporaryIds(List<String> usedTemporaryIds) {
        return new Promise<>(promiseCallback -> {
            List<String> usedIdRecordsIds = new ArrayList<>();
            for (String usedTemporaryId : usedTemporaryIds) {
                usedIdRecordsIds.add(RECORD_ID_PREFIX + usedTemporaryId);
            }
            offlineDataStorage.deleteRecords(
                    TENANT_ID,
                    usedIdRecordsIds,
                    new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    }
            );
        });
    }

    /**
     * Calls deleteRecords for the tenant with null in place of an id list; what null selects is
     * decided by OfflineDataStorage.
     */
    public Promise<Void> deleteAllTemporaryIds() {
        return new Promise<>(promiseCallback ->
                offlineDataStorage.deleteRecords(
                        TENANT_ID,
                        null,
                        new OfflineDataStorage.SaveCallback() {
                            @Override
                            public void handleSuccess() {
                                promiseCallback.resolve(null);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.reject(error);
                            }
                        }
                )
        );
    }

    /**
     * Builds a stored entry: its id is the prefix plus the temporary id, with one realId field of
     * type "variant" holding realId, or -1 when realId is null.
     */
    private OfflineRecord createRecord(String generatedId, Integer realId) {
        String recordId = RECORD_ID_PREFIX + generatedId;
        OfflineRecord record = new OfflineRecord(recordId, ArrayUtils.newList(
                new OfflineRecordFieldValue(REAL_ID_FIELD, "variant", realId == null ? UNDEFINED_ID : realId)));
        return record;
    }

    /**
     * Result of replaceTemporaryIdsByRealIds. Both lists are stored as given and must be non-null
     * for equals and getters to be useful.
     */
    public static class RemplacementResult {
        private List<OfflineRecord> records;
        private List<String> usedTemporaryIds;

        public RemplacementResult(List<OfflineRecord> records, List<String> usedTemporaryIds) {
            this.records = records;
            this.usedTemporaryIds = usedTemporaryIds;
        }

        public List<OfflineRecord> getRecords() {
            return records;
        }

        public List<String> getUsedTemporaryIds() {
            return usedTemporaryIds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RemplacementResult that = (RemplacementResult) o;
            return records.equals(that.records) && usedTemporaryIds.equals(that.usedTemporaryIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(records, usedTemporaryIds);
        }
    }
}
