/*
 * Stores offline records in one SQLite table, offline_records, with one row per field of a record,
 * keyed by tenant and record id; the dirty, deleted and last_update flags are repeated on each
 * row. Saves first convert field values into storable forms through promises: prefixed JSON text,
 * 1 or 0 for booleans, bitmap URLs or bytes, and Java-serialized bitmap lists. Then, inside one
 * transaction, each save replaces every affected record's rows. Loads build SQL from record ids,
 * filters and ordering fields, fold the rows back into records and undo those conversions by
 * prefix and field_type. Non-instant saves wait in an observable list and run one at a time,
 * guarded by the shared currentlySaving flag, while prepareDatabase opens or creates the database
 * handle lazily for every entry point.
 */
package com.raldelio.ondagocommon.data.offline;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.database.sql.SQLQuery;
import com.raldelio.ondagocommon.database.sql.SQLiteDatabase;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The save queue, the saving flag and the cached database handle all live per instance, so saves
 * are serialized only among calls made on the same instance.
 */
public class OfflineDataStorage {
    /**
     * Marks the text stored for a JSONMap field so createRecordsFromResultSet parses it back with
     * parseObject; the stored value is this marker followed by jsonParser's text for the map. Any
     * stored string starting with it, outside a GenericBitmap field, is parsed as a JSON object on
     * load.
     */
    private static final String SAVED_JSONMAP_PREFIX = "__jsonmap__:";
    /**
     * Plays the same role for JSONList fields, which are parsed back with parseArray.
     */
    private static final String SAVED_JSONLIST_PREFIX = "__jsonlist__:";

    private final SQLiteManager sqliteManager;
    private final FileLocator fileLocator;
    private final JSONParser jsonParser;
    private final GenericBitmapFactory bitmapFactory;
    private final AsyncManager asyncManager;
    private final AnalyticsManager analyticsManager;

    /**
     * Holds pending non-instant saves in arrival order. The head stays in the list while it runs
     * and is removed only in its completion callback, and that removal is the change that starts
     * the next command.
     */
    private final ObservableList<SaveCommand> saveCommands;
    /**
     * True from the start of internalSave until its database work reports back. Queued and instant
     * saves share it, so the queue does not start a command while another save holds the
     * transaction.
     */
    private boolean currentlySaving = false;

    /**
     * Cached handle set lazily by prepareDatabase; it stays null while both opening and creating
     * fail, so the next call tries again.
     */
    private SQLiteDatabase database;

    /**
     * Only stores the collaborators and wires the queue observer; the database is not opened until
     * first use.
     */
    public OfflineDataStorage(SQLiteManager sqliteManager, FileLocator fileLocator, JSONParser jsonParser, GenericBitmapFactory bitmapFactory, AsyncManager asyncManager, AnalyticsManager analyticsManager) {
        this.sqliteManager = sqliteManager;
        this.fileLocator = fileLocator;
        this.jsonParser = jsonParser;
        this.bitmapFactory = bitmapFactory;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;

        this.saveCommands = new ObservableList<>();
        // Each change reported by observeChanges runs this check, so adding a command to an idle
        // queue starts it at once, and removing a finished command starts the next one.
        this.saveCommands.observeChanges().subscribe(new BaseObserver<>() {
            @Override
            public void next(Void value) {
                super.next(value);
                // Skipped while a save runs; that save's own completion path starts the queue
                // again.
                if (saveCommands.size() > 0 && !currentlySaving) {
                    executeNextSaveCommand();
                }
            }
        });
    }

    /**
     * With saveInstantly false the save is queued behind every earlier queued save. With true it
     * starts immediately, outside the queue, and its callback is called straight from the
     * completion path instead of being posted to the main thread.
     */
    public void save(String tenantId, List<OfflineRecord> records, boolean markAsDirty, boolean saveInstantly, SaveCallback saveCallback) {
        if (saveInstantly) {
            // Captured before internalSave sets currentlySaving. Commands added while the instant
            // save runs see the flag set and are not started by the observer, so if the queue was
            // idle here, the completion below starts them; if a queued save was running, that
            // save's removal starts the next command instead.
            boolean queueWasIdle = !currentlySaving;
            internalSave(tenantId, records, markAsDirty, new SaveCallback() {
                @Override
                public void handleSuccess() {
                    if (saveCallback != null) {
                        saveCallback.handleSuccess();
                    }
                    // Example: the queue is idle, an instant save starts, and two commands are
                    // queued meanwhile and stay pending; this line starts the first, and its
                    // removal later starts the second.
                    if (queueWasIdle && saveCommands.size() > 0 && !currentlySaving) {
                        executeNextSaveCommand();
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (saveCallback != null) {
                        saveCallback.handleFailure(error);
                    }
                    if (queueWasIdle && saveCommands.size() > 0 && !currentlySaving) {
                        executeNextSaveCommand();
                    }
                }
            });
        } else {
            // Adding the command fires the observer, which starts it only when nothing is saving.
            this.saveCommands.add(new SaveCommand(tenantId, records, markAsDirty, saveCallback));
        }
    }

    /**
     * Runs the head of the queue without removing it, so a second trigger while it runs sees
     * currentlySaving set and does nothing.
     */
    private void executeNextSaveCommand() {
        if (this.saveCommands.size() > 0) {
            System.out.println("OfflineDataStorage: saveCommands -> " + this.saveCommands.size());
            SaveCommand command = this.saveCommands.get(0);
            if (command != null) {
                internalSave(command.getTenantId(), command.getRecords(), command.isMarkAsDirty(), new SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        // internalSave has already cleared currentlySaving when this runs, so the
                        // observer fired by this removal can start the next command.
                        saveCommands.remove(command);
                        System.out.println("OfflineDataStorage: saveCommands -> " + saveCommands.size() + " - success");
                        SaveCallback saveCallback = command.getSaveCallback();
                        if (saveCallback != null) {
                            // Callbacks of queued saves are posted to the main thread, while the
                            // queue itself moves on at once.
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveCallback.handleSuccess();
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // A failed command is dropped just like a successful one, so one failure
                        // does not hold back the commands behind it.
                        saveCommands.remove(command);
                        System.out.println("OfflineDataStorage: saveCommands -> " + saveCommands.size() + " - failure");
                        SaveCallback saveCallback = command.getSaveCallback();
                        if (saveCallback != null) {
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveCallback.handleFailure(error);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Performs one save. It classifies the records, converts field values through promises, then
     * in a single transaction runs flag updates, bulk deletes and per-record rewrites, and reports
     * once through saveCallback.
     */
    private void internalSave(String tenantId, List<OfflineRecord> records, boolean markAsDirty, SaveCallback saveCallback) {
        // Set before anything else, so observer checks fired during this call do not start another
        // save.
        this.currentlySaving = true;
        if (records == null || records.isEmpty()) {
            this.currentlySaving = false;
            // With nothing to write it succeeds synchronously with the flag already cleared. An
            // empty queued command is therefore removed, and the next one starts in the same call
            // stack.
            if (saveCallback != null) {
                saveCallback.handleSuccess();
            }
        } else {
            SQLiteDatabase database = prepareDatabase();
            if (database != null) {
                // Deleted records saved without markAsDirty lose their rows outright; they are
                // collected here for one bulk delete.
                final List<OfflineRecord> recordsToDelete = new ArrayList<>();
                // Deleted records saved with markAsDirty but without field values keep their rows,
                // which are only flagged.
                final List<OfflineRecord> recordsToMarkAsDeleted = new ArrayList<>();

                // Holds one promise per field value to write, each resolving to the value in
                // stored form together with its record and field.
                List<Promise<PreparedSaveExecution>> allPreExecutePromises = new ArrayList<>();

                // Prepare SQL execution data
                for (OfflineRecord record : records) {
                    // Equivalent to not deleted or markAsDirty. A record that is not deleted and
                    // has no field values passes this test but matches neither inner branch, so
                    // nothing is written for it.
                    if (!record.isDeleted() || (record.isDeleted() && markAsDirty)) {
                        if (record.getFieldValues() != null && !record.getFieldValues().isEmpty()) {
                            for (OfflineRecordFieldValue fieldValue : record.getFieldValues()) {
                                Object value = fieldValue.getValue();
                                // JSON values become prefixed text; the map is copied through
                                // SimpleJSONMap before jsonParser turns it into a string.
                                if (value instanceof JSONMap) {
                                    JSONMap source = SimpleJSONMap.fromJSONMap((JSONMap) value, false);
                                    String jsonString = jsonParser.toString(source);
                                    allPreExecutePromises.add(newPassThroughPromise(SAVED_JSONMAP_PREFIX + jsonString, record, fieldValue));
                                } else if (value instanceof JSONList) {
                                    JSONList source = new SimpleJSONList(((JSONList) value).toList());
                                    String jsonString = jsonParser.toString(source);
                                    allPreExecutePromises.add(newPassThroughPromise(SAVED_JSONLIST_PREFIX + jsonString, record, fieldValue));
                                } else if (value instanceof Boolean) {
                                    // setFieldType changes the caller's field value object, so the
                                    // field_type written, and read back on load, matches the
                                    // stored encoding. Example: true is written as 1 with type
                                    // boolean and loads back as true.
                                    fieldValue.setFieldType("boolean");
                                    allPreExecutePromises.add(newPassThroughPromise(Boolean.TRUE.equals(value) ? 1 : 0, record, fieldValue));
                                } else if (value instanceof GenericBitmap) {
                                    // Bitmaps resolve later to a URL string or to bytes, as
                                    // decided in newLoadBitmapPromise.
                                    fieldValue.setFieldType("GenericBitmap");
                                    Promise<Object> loadPromise = newLoadBitmapPromise((GenericBitmap) value);
                                    allPreExecutePromises.add(newAsyncPreExecutionPromise(loadPromise, record, fieldValue));
                                } else if (value instanceof List) {
                                    List<?> list = (List<?>) value;
                                    // Only the first element is checked. An empty list, or one
                                    // whose first element is not a GenericBitmap, adds no promise,
                                    // so that field gets no row in this save.
                                    if (!list.isEmpty() && list.get(0) instanceof GenericBitmap) {
                                        fieldValue.setFieldType("GenericBitmapList");
                                        Promise<Object> serializePromise = newSerializeGenericBitmapListPromise(UnsafeCastUtils.cast(list));
                                        allPreExecutePromises.add(newAsyncPreExecutionPromise(serializePromise, record, fieldValue));
                                    }
                                } else {
                                    // Any other value, such as a string or a number, is written as
                                    // it is, with the field type it already carries.
                                    allPreExecutePromises.add(newPassThroughPromise(value, record, fieldValue));
                                }
                            }
                        } else if (record.isDeleted()) {
                            // Without field values there is no row to write, so the rows already
                            // stored for the record are flagged deleted and dirty instead.
                            recordsToMarkAsDeleted.add(record);
                        }
                    } else {
                        if (record.isDeleted() && !markAsDirty) {
                            recordsToDelete.add(record);
                        }
                    }
                }

                // Every path inside the block calls doneCallback once, with null on success or
                // with the error, and that value reaches the second callback passed below.
                database.execute(new SQLiteDatabase.ExecutionBlock<OndagoError>() {
                    @Override
                    public String getDebugInfo() {
                        return "OfflineDataStorage: internalSave";
                    }

                    @Override
                    public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<OndagoError> doneCallback) {
                        // The transaction opened here is closed by commit or rollback on the paths
                        // below; deleteRecords sees it open and leaves committing to this code.
                        database.startTransaction();

                        // Waits for all conversions, bitmap loads included, before any row is
                        // touched; if one conversion rejects, no statement runs and the error is
                        // reported.
                        Promise.all(allPreExecutePromises).then(new Promise.PromiseThenBlock<List<PreparedSaveExecution>>() {
                            @Override
                            public void run(List<PreparedSaveExecution> preExecutionDataList) {
                                List<Promise<Void>> executePromises = new ArrayList<>();

                                // These run directly, not through a promise, so the flag updates
                                // happen before the deletes and rewrites collected below; every
                                // row of the record receives the same timestamp.
                                for (OfflineRecord recordToMarkAsDeleted : recordsToMarkAsDeleted) {
                                    database.executeSQL("UPDATE offline_records SET dirty = 1, deleted = 1, last_update = ? WHERE tenant_id = ? AND record_id = ?",
                                            System.currentTimeMillis(), tenantId, recordToMarkAsDeleted.getId());
                                }

                                if (recordsToDelete.size() > 0) {
                                    // Delete removed records all at once
                                    List<String> recordIdsToDelete = new ArrayList<>();
                                    for (OfflineRecord recordToDelete : recordsToDelete) {
                                        recordIdsToDelete.add(recordToDelete.getId());
                                    }
                                    // Wrapped in a promise so its outcome joins the sequence
                                    // below, where any rejection leads to a rollback.
                                    executePromises.add(new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                                        @Override
                                        public void run(Promise.PromiseCallback<Void> promiseCallback) {
                                            deleteRecords(database, tenantId, recordIdsToDelete, new SaveCallback() {
                                                @Override
                                                public void handleSuccess() {
                                                    promiseCallback.resolve(null);
                                                }

                                                @Override
                                                public void handleFailure(OndagoError error) {
                                                    promiseCallback.reject(error);
                                                }
                                            });
                                        }
                                    }));
                                }

                                if (preExecutionDataList != null && preExecutionDataList.size() > 0) {
                                    // Group execution for every records
                                    Map<OfflineRecord, List<PreparedSaveExecution>> groupedSaveExecutionForRecord = new HashMap<>();
                                    // Grouping lets each record's old rows be deleted once before
                                    // all its fields are inserted; a delete per field would wipe
                                    // the fields inserted just before it. Example: fields name and
                                    // age of record r1 form one group, giving one delete and then
                                    // two inserts.
                                    for (PreparedSaveExecution preparedSaveExecution : preExecutionDataList) {
                                        OfflineRecord record = preparedSaveExecution.getRecord();
                                        List<PreparedSaveExecution> preparedSaveExecutionList = groupedSaveExecutionForRecord.get(record);
                                        if (preparedSaveExecutionList == null) {
                                            preparedSaveExecutionList = new ArrayList<PreparedSaveExecution>();
                                            groupedSaveExecutionForRecord.put(record, preparedSaveExecutionList);
                                        }
                                        preparedSaveExecutionList.add(preparedSaveExecution);
                                    }

                                    // HashMap iteration order is unspecified, so records are not
                                    // rewritten in their input order.
                                    groupedSaveExecutionForRecord.forEach(new BiConsumer<OfflineRecord, List<PreparedSaveExecution>>() {
                                        @Override
                                        public void accept(OfflineRecord record, List<PreparedSaveExecution> preExecutionDataList) {
                                            Promise<Void> executePromise = new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                                                @Override
                                                public void run(Promise.PromiseCallback<Void> promiseCallback) {
                                                    // Delete previous entries
                                                    deleteRecords(database, tenantId, ArrayUtils.newList(record.getId()), new SaveCallback() {
                                                        @Override
                                                        public void handleSuccess() {
                                                            // Execute the preparedSaveExecution in database
                                                            database.threadSafeExecuteBlock(new SQLiteSystem.ExecutionBlock<Void>() {
                                                                @Override
                                                                public Void run(SQLiteSystem.Database database, Object... parameters) {
                                                                    if (preExecutionDataList != null) {
                                                                        // Read once, so every field row written for this
                                                                        // record carries the same last_update.
                                                                        long currentTimeMillis = System.currentTimeMillis();
                                                                        if (preExecutionDataList != null) {
                                                                            for (PreparedSaveExecution preparedSaveExecution : preExecutionDataList) {
                                                                                OfflineRecord record = preparedSaveExecution.getRecord();
                                                                                OfflineRecordFieldValue fieldValue = preparedSaveExecution.getFieldValue();
                                                                                Object value = preparedSaveExecution.getValueToSave();
                                                                                // Each row gets a fresh UUID as id, so old values
                                                                                // are removed by the delete above, not by REPLACE.
                                                                                // dirty comes from markAsDirty and deleted from the
                                                                                // record.
                                                                                database.executeSQL("INSERT OR REPLACE INTO offline_records (id, record_id, tenant_id, field_id, field_type, field_value, dirty, deleted, last_update) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                                                                        UUID.randomUUID().toString(), record.getId(), tenantId, fieldValue.getFieldId(), fieldValue.getFieldType(), value, markAsDirty ? 1 : 0, record.isDeleted() ? 1 : 0, currentTimeMillis);
                                                                            }
                                                                        }
                                                                    }
                                                                    return null;
                                                                }

                                                                @Override
                                                                public void done(Void aVoid) {
                                                                }
                                                            });
                                                            promiseCallback.resolve(null);
                                                        }

                                                        @Override
                                                        public void handleFailure(OndagoError error) {
                                                            promiseCallback.reject(error);
                                                        }
                                                    });
                                                }
                                            });
                                            executePromises.add(executePromise);
                                        }
                                    });
                                }

                                // Execute data
                                if (executePromises.size() > 0) {
                                    // Commits only when every delete and rewrite promise resolves;
                                    // the first rejection rolls back the whole transaction,
                                    // including the flag updates made above.
                                    Promise.sequence(executePromises).then(new Promise.PromiseThenBlock<List<Void>>() {
                                        @Override
                                        public void run(List<Void> result) {
                                            database.commitTransaction();
                                            // Cleared before doneCallback, so by the time
                                            // saveCallback runs, the queue can start its next
                                            // command.
                                            currentlySaving = false;
                                            if (doneCallback != null) {
                                                doneCallback.handleDone(null);
                                            }
                                        }
                                    }).error(new Promise.PromiseErrorBlock() {
                                        @Override
                                        public void run(OndagoError error) {
                                            database.rollbackTransaction();
                                            currentlySaving = false;
                                            if (doneCallback != null) {
                                                doneCallback.handleDone(error);
                                            }
                                        }
                                    });
                                } else {
                                    // No promise was collected, but mark-as-deleted updates may
                                    // have run; they are committed here.
                                    database.commitTransaction();
                                    currentlySaving = false;
                                    if (doneCallback != null) {
                                        doneCallback.handleDone(null);
                                    }
                                }
                            }
                        }).error(new Promise.PromiseErrorBlock() {
                            @Override
                            public void run(OndagoError error) {
                                // A failed conversion ends the save with that error; no row
                                // statement has run at this point.
                                currentlySaving = false;
                                if (doneCallback != null) {
                                    doneCallback.handleDone(error);
                                }
                            }
                        });
                    }
                }, new SQLiteDatabase.ExecuteCallback<OndagoError>() {
                    @Override
                    public void handleDone(OndagoError error) {
                        // Turns the block's error value into the two-method callback, where null
                        // means success.
                        if (saveCallback != null) {
                            if (error != null) {
                                saveCallback.handleFailure(error);
                            } else {
                                saveCallback.handleSuccess();
                            }
                        }
                    }
                });
            } else {
                // Reached when prepareDatabase could neither open nor create the file; the error
                // is built and logged only when a callback is given.
                this.currentlySaving = false;
                if (saveCallback != null) {
                    // database is null on this branch, so the detail text records that value
                    // together with the tenant.
                    OndagoError databaseError = new OndagoError("sql_database_failed_to_open", "database value : " + database + " ; tenantId : " + tenantId);
                    saveCallback.handleFailure(databaseError);
                    this.analyticsManager.logInternalError("offlineDataStorage", databaseError);
                }
            }
        }
    }

    /**
     * Loads the given records of a tenant, skipping deleted rows, with no cap on the number of
     * records.
     */
    public void load(String tenantId, List<String> recordIds, String[] orderByFieldIds, LoadCallback loadCallback) {
        this.load(tenantId, recordIds, orderByFieldIds, 0, loadCallback);
    }

    /**
     * recordIds null loads every record of the tenant. nbMaxRecords 0 means no limit, and a
     * positive value caps the number of distinct records.
     */
    public void load(String tenantId, List<String> recordIds, String[] orderByFieldIds, int nbMaxRecords, LoadCallback loadCallback) {
        this.internalLoad(tenantId, recordIds, null, orderByFieldIds, nbMaxRecords, false, loadCallback);
    }

    /**
     * Counts distinct matching records by loading them in full and taking the list size, with a
     * null list counting as 0. Ordering fields still apply, so records lacking all of them are not
     * counted.
     */
    public Promise<Integer> count(String tenantId, List<OfflineRecordQueryFilter> filters, String[] orderByFieldIds, boolean includeDeletedRecords) {
        return new Promise<Integer>((Promise.PromiseRunnable<Integer>) promiseCallback -> internalLoad(tenantId, null, filters, orderByFieldIds, 0, includeDeletedRecords, new LoadCallback() {
            @Override
            public void handleSuccess(List<OfflineRecord> records) {
                promiseCallback.resolve(records != null ? records.size() : 0);
            }

            @Override
            public void handleFailure(OndagoError error) {
                promiseCallback.reject(error);
            }
        }));
    }

    public void query(String tenantId, List<OfflineRecordQueryFilter> filters, String[] orderByFieldIds, boolean includeDeletedRecords, LoadCallback loadCallback) {
        this.query(tenantId, filters, orderByFieldIds, 0, includeDeletedRecords, loadCallback);
    }

    /**
     * Every filter must match. With includeDeletedRecords false, only rows with deleted = 0 are
     * read.
     */
    public void query(String tenantId, List<OfflineRecordQueryFilter> filters, String[] orderByFieldIds, int nbMaxRecords, boolean includeDeletedRecords, LoadCallback loadCallback) {
        this.internalLoad(tenantId, null, filters, orderByFieldIds, nbMaxRecords, includeDeletedRecords, loadCallback);
    }

    /**
     * Returns every dirty row of the tenant, deleted or not, folded into records. Without an ORDER
     * BY, rows of one record may be scattered, which createRecordsFromResultSet handles by
     * grouping through its id map; no record limit is applied.
     */
    public void loadDirtyRecords(String tenantId, LoadCallback loadCallback) {
        SQLiteDatabase database = prepareDatabase();
        if (database != null) {
            database.execute(new SQLiteDatabase.ExecutionBlock<List<OfflineRecord>>() {
                @Override
                public String getDebugInfo() {
                    return "OfflineDataStorage: loading dirty records";
                }

                @Override
                public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<List<OfflineRecord>> doneCallback) {
                    SQLiteSystem.ResultSet resultSet = database.executeQuery("SELECT record_id, tenant_id, field_id, field_type, field_value, dirty, deleted, last_update FROM offline_records WHERE tenant_id = ? AND dirty = ?", tenantId, 1);

                    List<OfflineRecord> records = createRecordsFromResultSet(resultSet, 0);
                    doneCallback.handleDone(records);
                }
            }, new SQLiteDatabase.ExecuteCallback<List<OfflineRecord>>() {
                @Override
                public void handleDone(List<OfflineRecord> records) {
                    if (loadCallback != null) {
                        loadCallback.handleSuccess(records);
                    }
                }
            });
        } else {
            loadCallback.handleFailure(new OndagoError("unable_to_open_database", null));
        }
    }

    /**
     * Clears the dirty state of one record. A record that is both dirty and deleted has its rows
     * removed; any other record is rewritten with dirty = 0 through the save queue. A null record
     * succeeds at once.
     */
    public void resetDirtyRecord(String tenantId, OfflineRecord record, SaveCallback saveCallback) {
        if (record == null) {
            if (saveCallback != null) {
                saveCallback.handleSuccess();
            }
            return;
        }

        // The delete result is ignored and the record is then queued for saving; because it is
        // deleted and saved without markAsDirty, internalSave deletes its rows again.
        if (record.isDirty() && record.isDeleted()) {
            prepareDatabase().execute(new SQLiteDatabase.ExecutionBlock<Void>() {
                @Override
                public String getDebugInfo() {
                    return "OfflineDataStorage: resetDirtyRecords";
                }

                @Override
                public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<Void> doneCallback) {
                    List<String> recordIdsToDelete = new ArrayList<>();
                    recordIdsToDelete.add(record.getId());
                    deleteRecords(database, tenantId, recordIdsToDelete, new SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            doneCallback.handleDone(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            // A failed delete is treated like a success, so the queued save below
                            // still runs.
                            doneCallback.handleDone(null);
                        }
                    });
                }
            }, new SQLiteDatabase.ExecuteCallback<Void>() {
                @Override
                public void handleDone(Void nothing) {
                    List<OfflineRecord> recordsToSave = new ArrayList<>();
                    recordsToSave.add(record);
                    save(tenantId, recordsToSave, false, false, saveCallback);
                }
            });
        } else {
            // The rows are rewritten from the record's field values with dirty = 0, because
            // markAsDirty is false; setDirty only updates the in-memory object.
            record.setDirty(false);
            List<OfflineRecord> recordsToSave = new ArrayList<>();
            recordsToSave.add(record);
            save(tenantId, recordsToSave, false, false, saveCallback);
        }
    }

    /**
     * Clears the dirty state of every dirty record of a tenant, split the same way as
     * resetDirtyRecord. Dirty deleted records are removed and the rest are rewritten clean through
     * the save queue; no dirty records means immediate success.
     */
    public void resetDirtyRecords(String tenantId, SaveCallback saveCallback) {
        this.loadDirtyRecords(tenantId, new LoadCallback() {
            @Override
            public void handleSuccess(List<OfflineRecord> records) {
                if (records != null && records.size() > 0) {
                    List<String> recordIdsToDelete = new ArrayList<>();

                    List<OfflineRecord> recordsToSave = new ArrayList<>();
                    for (OfflineRecord record : records) {
                        // Records loaded by loadDirtyRecords take isDirty from rows with dirty =
                        // 1, so the split here depends on isDeleted.
                        if (record.isDirty() && record.isDeleted()) {
                            recordIdsToDelete.add(record.getId());
                        } else {
                            record.setDirty(false);
                            recordsToSave.add(record);
                        }
                    }

                    if (recordIdsToDelete.size() > 0) {
                        prepareDatabase().execute(new SQLiteDatabase.ExecutionBlock<Void>() {
                            @Override
                            public String getDebugInfo() {
                                return "OfflineDataStorage: resetDirtyRecords";
                            }

                            @Override
                            public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<Void> doneCallback) {
                                deleteRecords(database, tenantId, recordIdsToDelete, new SaveCallback() {
                                    @Override
                                    public void handleSuccess() {
                                        doneCallback.handleDone(null);
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        // Delete failures are ignored, so the remaining records
                                        // are still saved.
                                        doneCallback.handleDone(null);
                                    }
                                });
                            }
                        }, new SQLiteDatabase.ExecuteCallback<Void>() {
                            @Override
                            public void handleDone(Void nothing) {
                                // Saved without markAsDirty, so their rows are written with dirty
                                // = 0.
                                save(tenantId, recordsToSave, false, false, saveCallback);
                            }
                        });
                    } else {
                        // No record was deleted, so records and recordsToSave hold the same
                        // entries.
                        save(tenantId, records, false, false, saveCallback);
                    }
                } else {
                    if (saveCallback != null) {
                        saveCallback.handleSuccess();
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (saveCallback != null) {
                    saveCallback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Runs the row deletion inside a database.execute block and maps the result onto saveCallback.
     * A null or empty id list deletes every row of the tenant.
     */
    public void deleteRecords(String tenantId, List<String> recordIds, SaveCallback saveCallback) {
        SQLiteDatabase database = prepareDatabase();
        if (database != null) {
            database.execute(new SQLiteDatabase.ExecutionBlock<OndagoError>() {
                @Override
                public String getDebugInfo() {
                    return "OfflineDataStorage: deleteRecords";
                }

                @Override
                public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<OndagoError> doneCallback) {
                    deleteRecords(database, tenantId, recordIds, new SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            doneCallback.handleDone(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            doneCallback.handleDone(error);
                        }
                    });
                }
            }, new SQLiteDatabase.ExecuteCallback<OndagoError>() {
                @Override
                public void handleDone(OndagoError error) {
                    if (error != null) {
                        saveCallback.handleFailure(error);
                    } else {
                        saveCallback.handleSuccess();
                    }
                }
            });
        } else {
            if (saveCallback != null) {
                saveCallback.handleFailure(new OndagoError("unable_to_open_database", null));
            }
        }
    }

    public void deleteRecordsWithIdStartingWith(String tenantId, String recordIdStartsWith, SaveCallback saveCallback) {
        // A blank prefix is rejected, because its pattern would be a bare % and would match every
        // record of the tenant.
        if (tenantId == null || recordIdStartsWith == null || recordIdStartsWith.trim().isEmpty()) {
            saveCallback.handleFailure(new OndagoError("missing_parameters", null));
        } else {
            SQLiteDatabase database = prepareDatabase();
            if (database != null) {
                // Only rows with dirty = 0 are removed, so local changes not yet cleared stay.
                // Example: prefix "task_" becomes the pattern "task\_%", with the underscore matched literally.
                database.executeSQL("DELETE FROM offline_records WHERE tenant_id = ? AND record_id LIKE ? ESCAPE '\\' AND dirty = 0", ArrayUtils.newList(tenantId, recordIdStartsWith.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"), new SQLiteDatabase.ExecuteSQLCallback() {
                    @Override
                    public void handleDone(boolean successful) {
                        if (successful) {
                            saveCallback.handleSuccess();
                        } else {
                            saveCallback.handleFailure(new OndagoError("unable_to_delete", ""));
                        }
                    }
                });
            } else {
                saveCallback.handleFailure(new OndagoError("database_not_available", null));
            }
        }
    }


    /**
     * Drops the table for all tenants and recreates it empty. The cached handle is kept.
     */
    public void reset() {
        SQLiteDatabase database = prepareDatabase();
        database.executeSQL("DROP TABLE offline_records", null, null);
        createOfflineRecordTableIfRequired(database);
    }

    /**
     * Opens the database at fileLocator's path on first use and caches the handle, creating a new
     * file when opening returns null. The table statement runs once per obtained handle, before
     * the handle is first returned.
     */
    private SQLiteDatabase prepareDatabase() {
        if (this.database == null) {
            this.database = this.sqliteManager.openDatabase(this.fileLocator.offlineDataStorageDatabasePath());
            if (this.database == null) {
                this.database = createDatabase();
            }
            if (this.database != null) {
                createOfflineRecordTableIfRequired(this.database);
            }
        }
        return this.database;
    }

    private SQLiteDatabase createDatabase() {
        return this.sqliteManager.createDatabase(this.fileLocator.offlineDataStorageDatabasePath());
    }

    /**
     * Builds the CREATE TABLE text for offline_records through SQLQuery. field_value is declared
     * with Object, matching the text, numbers and blobs that internalSave writes into it. The
     * statement runs with no parameters and no callback, so its outcome is not observed here.
     */
    private void createOfflineRecordTableIfRequired(SQLiteDatabase database) {
        String sql = SQLQuery.createTable("offline_records")
                .withNewColumn("id", String.class, false, true)
                .withNewColumn("record_id", String.class, false, false)
                .withNewColumn("tenant_id", String.class, false, false)
                .withNewColumn("field_id", String.class, false, false)
                .withNewColumn("field_type", String.class, false, false)
                .withNewColumn("field_value", Object.class, true, false)
                .withNewColumn("dirty", Boolean.class, false, false)
                .withNewColumn("deleted", Integer.class, false, false)
                .withNewColumn("last_update", Integer.class, false, false)
                .toString();
        database.executeSQL(sql, null, null);
    }

    /**
     * Builds one SELECT over offline_records from optional record ids, filters and ordering
     * fields, runs it inside the database executor and folds the rows into records.
     */
    private void internalLoad(String tenantId, List<String> recordIds, List<OfflineRecordQueryFilter> filters, String[] orderByFieldIds, int nbMaxRecords, boolean includeDeletedRecords, LoadCallback loadCallback) {
        SQLiteDatabase database = prepareDatabase();
        if (database != null) {
            // Placeholders in the final SQL come in this order: the ordering subquery's tenant_id
            // when present, the main tenant_id, the record ids, then one tenant_id per filter
            // subquery. The first two are both tenantId, so which one is added first does not
            // matter.
            List<Object> parameters = ArrayUtils.newList(tenantId);
            if (orderByFieldIds != null && orderByFieldIds.length > 0) {
                parameters.add(tenantId);
            }
            if (recordIds != null) {
                parameters.addAll(recordIds);
            }
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    parameters.add(tenantId);
                }
            }

            database.execute(new SQLiteDatabase.ExecutionBlock<List<OfflineRecord>>() {
                @Override
                public String getDebugInfo() {
                    return "OfflineDataStorage: internalLoad";
                }

                @Override
                public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<List<OfflineRecord>> doneCallback) {
                    String fromSQL = "FROM offline_records";
                    String selectSQL = "SELECT record_id, tenant_id, field_id, field_type, field_value, dirty, deleted, last_update";

                    String whereSQL = "WHERE tenant_id = ?";
                    if (includeDeletedRecords == false) {
                        whereSQL += " AND deleted = 0";
                    }

                    String orderBySQL = "ORDER BY record_id";
                    // Each record is ordered by the smallest value among its listed ordering
                    // fields, then by record id ignoring case. Example: orderByFieldIds with the
                    // single entry name builds field_id IN ('name').
                    if (orderByFieldIds != null && orderByFieldIds.length > 0) {
                        StringBuilder orderByIdsBuilder = new StringBuilder();
                        for (int i = 0; i < orderByFieldIds.length; i++) {
                            String fieldId = orderByFieldIds[i];
                            orderByIdsBuilder.append("'");
                            // Single quotes are doubled so the value stays inside the SQL literal
                            orderByIdsBuilder.append(String.valueOf(fieldId).replace("'", "''"));
                            orderByIdsBuilder.append("'");
                            if (i < orderByFieldIds.length - 1) {
                                orderByIdsBuilder.append(",");
                            }
                        }

                        fromSQL = "FROM offline_records, (select record_id order_by_id, min(field_value) order_by_value from offline_records where field_id IN (" + orderByIdsBuilder.toString() + ") AND tenant_id = ? group by record_id) as order_by_select";
                        // Joins each row to its record's ordering value; records without any
                        // listed field have no row in order_by_select and drop out of the result.
                        whereSQL = whereSQL + " AND offline_records.record_id = order_by_select.order_by_id";
                        selectSQL = "SELECT record_id, tenant_id, field_id, field_type, field_value, dirty, deleted, last_update, order_by_select.order_by_value";
                        orderBySQL = "ORDER BY order_by_select.order_by_value, record_id COLLATE NOCASE ASC";
                    }

                    // Adds one placeholder per id, so three ids give record_id IN (?,?,?); the ids
                    // themselves are bound from parameters.
                    if (recordIds != null) {
                        whereSQL += " AND record_id IN ({parameters})";
                        StringBuilder parametersBuilder = new StringBuilder();
                        for (int i = 0; i < recordIds.size(); i++) {
                            parametersBuilder.append("?");
                            if (i + 1 != recordIds.size()) {
                                parametersBuilder.append(",");
                            }
                        }
                        whereSQL = whereSQL.replace("{parameters}", parametersBuilder.toString());
                    }

                    if (filters != null) {
                        for (OfflineRecordQueryFilter filter : filters) {
                            // Each filter adds its own IN subquery, so all filters must hold,
                            // possibly on different field rows of the same record. The {filters}
                            // marker is replaced right after, so only this newest clause receives
                            // the condition.
                            whereSQL = whereSQL + " AND record_id IN ( SELECT record_id FROM offline_records WHERE {filters} AND tenant_id = ? )";

                            StringBuilder conditionBuilder = new StringBuilder();
                            // This field id compares record_id itself instead of a field row.
                            // Example: field status, EQUAL, value open gives field_id = 'status'
                            // AND field_value = 'open' inside the subquery.
                            if ("offlineRecordId_field".equals(filter.getFieldId())) {
                                conditionBuilder.append("record_id");
                            } else {
                                conditionBuilder.append("field_id = '");
                                conditionBuilder.append(String.valueOf(filter.getFieldId()).replace("'", "''"));
                                conditionBuilder.append("' AND field_value");
                            }

                            switch (filter.getOperator()) {
                                case EQUAL:
                                    conditionBuilder.append(" = ");
                                    break;
                                case GREATER_THAN:
                                    conditionBuilder.append(" > ");
                                    break;
                                case LESS_THAN:
                                    conditionBuilder.append(" < ");
                                    break;
                                case GREATER_OR_EQUAL_THAN:
                                    conditionBuilder.append(" >= ");
                                    break;
                                case LESS_OR_EQUAL_THAN:
                                    conditionBuilder.append(" <= ");
                                    break;
                                case LIKE:
                                    conditionBuilder.append(" LIKE ");
                                    break;
                                default:
                                    break;
                            }
                            // Strings become quoted literals with their quotes doubled; other
                            // values are written with toString, so 5 with GREATER_THAN gives
                            // field_value > 5.
                            if (filter.getValue() instanceof String) {
                                conditionBuilder.append("'");
                                conditionBuilder.append(((String) filter.getValue()).replace("'", "''"));
                                conditionBuilder.append("'");
                            } else {
                                conditionBuilder.append(filter.getValue().toString());
                            }
                            whereSQL = whereSQL.replace("{filters}", conditionBuilder.toString());
                        }
                    }

                    // Collapses doubled spaces and trims the assembled text before running it.
                    String query = (selectSQL + " " + fromSQL + " " + whereSQL + " " + orderBySQL).replaceAll("  ", " ").trim();
                    SQLiteSystem.ResultSet resultSet = database.executeQuery(query, parameters.toArray());

                    List<OfflineRecord> records = createRecordsFromResultSet(resultSet, nbMaxRecords);
                    doneCallback.handleDone(records);
                }
            }, new SQLiteDatabase.ExecuteCallback<List<OfflineRecord>>() {
                @Override
                public void handleDone(List<OfflineRecord> records) {
                    if (loadCallback != null) {
                        loadCallback.handleSuccess(records);
                    }
                }
            });
        } else {
            if (loadCallback != null) {
                loadCallback.handleFailure(new OndagoError("unable_to_open_database", null));
            }
        }
    }

    /**
     * Folds rows into records in first-seen order, one OfflineRecord per record_id, with dirty,
     * deleted and last_update taken from the record's first row; each row adds one field value
     * converted back from its stored form. A positive nbMaxRecords stops reading at the first row
     * of a record beyond the limit: with limit 2 and rows A, A, B, C, records A and B are kept and
     * reading stops at C.
     */
    private List<OfflineRecord> createRecordsFromResultSet(SQLiteSystem.ResultSet resultSet, int nbMaxRecords) {
        List<OfflineRecord> records = new ArrayList<>();
        Map<String, OfflineRecord> recordsById = new HashMap<>();
        if (resultSet != null) {
            while (resultSet.nextRow()) {
                String recordId = resultSet.getString("record_id");
                OfflineRecord record = recordsById.get(recordId);
                if (record == null) {
                    if (nbMaxRecords > 0 && records.size() >= nbMaxRecords) {
                        break;
                    }
                    record = new OfflineRecord();
                    record.setId(recordId);
                    record.setDirty(resultSet.getInt("dirty") == 1);
                    record.setDeleted(resultSet.getInt("deleted") == 1);
                    record.setLastUpdateTimestamp(resultSet.getLong("last_update"));
                    records.add(record);
                    recordsById.put(recordId, record);
                }

                Object value = resultSet.getObject("field_value");
                // The prefix markers are checked before field_type. Any text value, except a
                // GenericBitmap URL, takes this branch, and the field_type conversions below apply
                // only to non-text values.
                if (value instanceof String && !"GenericBitmap".equals(resultSet.getString("field_type"))) {
                    String strValue = (String) value;
                    if (strValue.startsWith(SAVED_JSONMAP_PREFIX)) {
                        value = this.jsonParser.parseObject(strValue.replace(SAVED_JSONMAP_PREFIX, ""));
                    } else if (strValue.startsWith(SAVED_JSONLIST_PREFIX)) {
                        value = this.jsonParser.parseArray(strValue.replace(SAVED_JSONLIST_PREFIX, ""));
                    }
                } else if (resultSet.getString("field_type").equals("string")) {
                    if (value == null) {
                        value = null;
                    } else {
                        value = value.toString();
                    }
                } else if (resultSet.getString("field_type").equals("double")) {
                    if (value instanceof Number) {
                        value = ((Number) value).doubleValue();
                    } else if (value instanceof String) {
                        value = Double.parseDouble((String) value);
                    }
                } else if (resultSet.getString("field_type").equals("boolean")) {
                    if (value instanceof Number) {
                        value = ((Number) value).intValue() == 1;
                    } else {
                        value = false;
                    }
                } else if (resultSet.getString("field_type").equals("long")) {
                    // Read again with getLong so the value comes back as a long.
                    value = resultSet.getLong("field_value");
                } else if (resultSet.getString("field_type").equals("GenericBitmap")) {
                    Object resultSetValue = resultSet.getObject("field_value");
                    if (resultSetValue instanceof String) {
                        String imageURLString = (String) resultSetValue;
                        value = this.bitmapFactory.createFromUrl(imageURLString, 0, 0, false, true, null);
                    } else {
                        byte[] bytes = resultSet.getBlob("field_value");
                        value = this.bitmapFactory.createFromBytes(bytes, 1.0f);
                    }
                } else if (resultSet.getString("field_type").equals("GenericBitmapList")) {
                    // Reverses newSerializeGenericBitmapListPromise: the blob is a Java-serialized
                    // list whose entries are URL strings or byte arrays. A stream or class error,
                    // or a decoded object that is not a list, gives a null value.
                    byte[] data = resultSet.getBlob("field_value");
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    try {
                        ObjectInputStream oi = new ObjectInputStream(bis);

                        Object object = oi.readObject();
                        if (object instanceof List) {
                            List<?> serializedGenericBitmapList = (List<?>) object;
                            List<GenericBitmap> genericBitmapList = new ArrayList<>();
                            for (Object objectInGenericBitmapList : serializedGenericBitmapList) {
                                if (objectInGenericBitmapList instanceof String) {
                                    String imageURLString = (String) objectInGenericBitmapList;
                                    genericBitmapList.add(this.bitmapFactory.createFromUrl(imageURLString, 0, 0, false, true, null));
                                } else {
                                    byte[] bytes = (byte[]) objectInGenericBitmapList;
                                    genericBitmapList.add(this.bitmapFactory.createFromBytes(bytes, 1.0f));
                                }
                            }
                            value = genericBitmapList;
                        } else {
                            value = null;
                        }

                    } catch (IOException | ClassNotFoundException e) {
                        value = null;
                    }
                }

                // field_type is kept as stored, so saving this field value later writes the same
                // type back.
                OfflineRecordFieldValue recordFieldValue = new OfflineRecordFieldValue(resultSet.getString("field_id"), resultSet.getString("field_type"), value);
                record.addFieldValue(recordFieldValue);
            }
            // Closed after the last row or after the limit break.
            resultSet.close();
        }
        return records;
    }

    /**
     * Deletes the rows of the given record ids, or all of the tenant's rows when the list is null
     * or empty, through threadSafeExecuteBlock with tenantId bound first. It commits only a
     * transaction it opened itself, so inside internalSave's transaction the caller keeps control
     * of commit or rollback.
     */
    private void deleteRecords(SQLiteSystem.Database database, String tenantId, List<String> recordIds, SaveCallback saveCallback) {
        if (database != null) {
            // Reserves one slot for tenantId plus one per id. Example: ids a and b give tenantId,
            // a, b for DELETE ... WHERE tenant_id = ? AND record_id IN (?,?).
            Object[] deleteParameters = new Object[recordIds != null ? recordIds.size() + 1 : 1];
            deleteParameters[0] = tenantId;
            if (recordIds != null && recordIds.size() > 0) {
                for (int i = 1; i <= recordIds.size(); i++) {
                    Object recordId = recordIds.get(i - 1);
                    deleteParameters[i] = recordId;
                    if (recordId instanceof Boolean) {
                        deleteParameters[i] = ((Boolean) recordId) ? 1 : 0;
                    }
                }
            }

            boolean initialTransactionStarted = false;
            // Checked before the block is submitted, so a call nested in an open transaction
            // neither starts nor commits one.
            if (database.isTransactionStarted() == false) {
                database.startTransaction();
                initialTransactionStarted = true;
            }
            final boolean finalTransactionStartedLocally = initialTransactionStarted;

            database.threadSafeExecuteBlock(new SQLiteSystem.ExecutionBlock<Void>() {
                @Override
                public Void run(SQLiteSystem.Database database, Object... parameters) {
                    StringBuilder sb = new StringBuilder();
                    if (recordIds != null && recordIds.size() > 0) {
                        sb.append("DELETE FROM offline_records WHERE tenant_id = ? AND record_id IN (");
                        for (int i = 0; i < recordIds.size(); i++) {
                            sb.append("?");
                            if (i + 1 < recordIds.size()) {
                                sb.append(",");
                            }
                        }
                        sb.append(")");
                    } else {
                        sb.append("DELETE FROM offline_records WHERE tenant_id = ?");
                    }
                    // Binds the deleteParameters array handed over as the last argument below.
                    database.executeSQL(sb.toString(), parameters);

                    return null;
                }

                @Override
                public void done(Void aVoid) {
                    if (finalTransactionStartedLocally) {
                        database.commitTransaction();
                    }

                    if (saveCallback != null) {
                        saveCallback.handleSuccess();
                    }
                }
            }, deleteParameters);
        } else {
            if (saveCallback != null) {
                OndagoError databaseError = new OndagoError("database_not_available", "database value : " + database + " ; tenantId : " + tenantId);
                saveCallback.handleFailure(databaseError);
                this.analyticsManager.logInternalError("offlineDataStorage", databaseError);
            }
        }
    }

    /**
     * Linear search by id, returning the first match or null.
     */
    private OfflineRecord findRecordById(String id, List<OfflineRecord> records) {
        for (OfflineRecord record : records) {
            if (ObjectUtils.areValuesEqual(id, record.getId())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Resolves a bitmap to its storable form: a URL-backed bitmap is cached locally and stored as
     * its URL, and any other bitmap is loaded and stored as bytes. A failed load resolves with
     * null, so the field is saved with a null value instead of failing the save; this promise
     * never rejects.
     */
    private Promise<Object> newLoadBitmapPromise(GenericBitmap bitmapToLoad) {
        return new Promise<>(new Promise.PromiseRunnable<Object>() {
            @Override
            public void run(Promise.PromiseCallback<Object> promiseCallback) {
                if (bitmapToLoad.getUrl() != null) {
                    bitmapToLoad.cacheLocallyIfFromUrl();
                    promiseCallback.resolve(bitmapToLoad.getUrl());
                } else {
                    bitmapToLoad.asyncLoad(new GenericBitmap.LoadedCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(bitmapToLoad.toByteArray());
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.resolve(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads every bitmap of the list through Promise.all and Java-serializes the resulting list of
     * URL strings, byte arrays or nulls into one byte array; the GenericBitmapList branch of
     * createRecordsFromResultSet reads it back. Any error resolves with null instead of rejecting.
     */
    private Promise<Object> newSerializeGenericBitmapListPromise(List<GenericBitmap> bitmapsList) {
        return new Promise<>(new Promise.PromiseRunnable<Object>() {
            @Override
            public void run(Promise.PromiseCallback<Object> promiseCallback) {
                List<Promise<Object>> loadPromises = new ArrayList<>();
                for (GenericBitmap bitmap : bitmapsList) {
                    loadPromises.add(newLoadBitmapPromise(bitmap));
                }
                Promise.all(loadPromises).then(new Promise.PromiseThenBlock<List<Object>>() {
                    @Override
                    public void run(List<Object> loadedBitmaps) {
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            ObjectOutputStream oo = new ObjectOutputStream(bos);
                            oo.writeObject(loadedBitmaps);
                            byte[] data = bos.toByteArray();
                            promiseCallback.resolve(data);
                        } catch (IOException e) {
                            promiseCallback.resolve(null);
                        }
                    }
                }).error(new Promise.PromiseErrorBlock() {
                    @Override
                    public void run(OndagoError error) {
                        promiseCallback.resolve(null);
                    }
                });
            }
        });
    }

    /**
     * Wraps a value that needs no async work in an already resolved promise, so every field passes
     * through the same Promise.all.
     */
    private Promise<PreparedSaveExecution> newPassThroughPromise(Object valueToSave, OfflineRecord record, OfflineRecordFieldValue fieldValue) {
        return Promise.resolve(new PreparedSaveExecution(valueToSave, record, fieldValue));
    }

    /**
     * Turns a value-producing promise into a PreparedSaveExecution for the same record and field;
     * a rejection is passed on and fails the whole save.
     */
    private Promise<PreparedSaveExecution> newAsyncPreExecutionPromise(Promise<Object> loadPromise, OfflineRecord record, OfflineRecordFieldValue fieldValue) {
        return new Promise<>(new Promise.PromiseRunnable<>() {
            @Override
            public void run(Promise.PromiseCallback<PreparedSaveExecution> promiseCallback) {
                loadPromise.then(new Promise.PromiseThenBlock<Object>() {
                    @Override
                    public void run(Object value) {
                        promiseCallback.resolve(new PreparedSaveExecution(value, record, fieldValue));
                    }
                }).error(new Promise.PromiseErrorBlock() {
                    @Override
                    public void run(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            }
        });
    }

    /**
     * Holds the arguments of a queued save until executeNextSaveCommand runs it; the record list
     * is kept as given.
     */
    private static class SaveCommand {
        private final String tenantId;
        private final List<OfflineRecord> records;
        private final boolean markAsDirty;
        private final SaveCallback saveCallback;

        public SaveCommand(String tenantId, List<OfflineRecord> records, boolean markAsDirty, SaveCallback saveCallback) {
            this.tenantId = tenantId;
            this.records = records;
            this.markAsDirty = markAsDirty;
            this.saveCallback = saveCallback;
        }

        public String getTenantId() {
            return tenantId;
        }

        public List<OfflineRecord> getRecords() {
            return records;
        }

        public boolean isMarkAsDirty() {
            return markAsDirty;
        }

        public SaveCallback getSaveCallback() {
            return saveCallback;
        }
    }

    /**
     * One field row ready to insert: the value already in stored form, plus the record and field
     * value that supply its ids, its type and the deleted flag.
     */
    private static class PreparedSaveExecution {
        private final Object valueToSave;
        private final OfflineRecord record;
        private final OfflineRecordFieldValue fieldValue;

        public PreparedSaveExecution(Object valueToSave, OfflineRecord record, OfflineRecordFieldValue fieldValue) {
            this.valueToSave = valueToSave;
            this.record = record;
            this.fieldValue = fieldValue;
        }

        public Object getValueToSave() {
            return valueToSave;
        }

        public OfflineRecord getRecord() {
            return record;
        }

        public OfflineRecordFieldValue getFieldValue() {
            return fieldValue;
        }
    }

    /**
     * Reports the end of saves and deletes; failures carry an OndagoError with a short code.
     */
    public interface SaveCallback {
        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * Reports the end of loads; success receives records already rebuilt from rows, and the list
     * may be empty.
     */
    public interface LoadCallback {
        void handleSuccess(List<OfflineRecord> records);

        void handleFailure(OndagoError error);
    }
}
