package com.raldelio.ondagocommon.database.firebase;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.settings.AppStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class FirebaseManager {

    /**
     * Default read-once deadline of 5 * 1000 = 5000 ms, used whenever no override of zero or more
     * is set.
     */
    private static final int READ_QUERY_TIMEOUT = 5 * 1000;
    /**
     * Passed as the error code when the deadline fires. `onReadFailed` tells a timeout apart with
     * `isTimedOut()`, not by comparing against this value.
     */
    private static final int READ_QUERY_TIMEOUT_ERROR = -1234;
    /**
     * Shared daemon timer that schedules the read-once deadlines.
     */
    private static final Timer READ_TIMEOUT_TIMER = new Timer("FirebaseManagerReadTimeout", true);

    /**
     * Each read-once query gets its own deadline task. `run`, `cancel` and `isTimedOut` all lock
     * on the task itself, and `onDataChanged` locks on the same object, so checking for a timeout
     * and cancelling the deadline cannot interleave with the deadline firing.
     */
    private class TimeoutTimerTask extends TimerTask {
        /**
         * Set after construction because the read callback and this task refer to each other: the
         * callback cancels the task, and the task reports through the callback.
         */
        private FirebaseSystem.ReadCallback readCallback;
        /**
         * Becomes true only when `run` executes before any `cancel`. After that, `onDataChanged`
         * drops late results for read-once queries.
         */
        private boolean timedOut;
        /**
         * `TimerTask.cancel()` alone cannot stop a run the timer has already started. Checking
         * this flag under the same lock makes a cancelled task's `run` do nothing.
         */
        private boolean cancelled;

        public void setReadCallback(FirebaseSystem.ReadCallback readCallback) {
            this.readCallback = readCallback;
        }

        @Override
        public synchronized void run() {
            if (!cancelled) {
                timedOut = true;
                // The timeout is posted to the main thread, so it reaches the same `onReadFailed`
                // path that backend errors use.
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (readCallback != null) {
                            // The message argument here is the code of the timeout error, not free
                            // text. It only matters on the bypass-cache branch, which wraps it in
                            // a reading error.
                            readCallback.onReadFailed(READ_QUERY_TIMEOUT_ERROR, OndagoErrors.firebaseQueryTimeout().getCode());
                        }
                    }
                });
            }
        }

        @Override
        public synchronized boolean cancel() {
            // The flag is set before delegating, so a run that is blocked on this lock sees it
            // once it enters.
            cancelled = true;
            return super.cancel();
        }

        public synchronized boolean isTimedOut() {
            return timedOut;
        }
    }

    /**
     * Collects one outcome per queued upload and reports to the callback once every expected
     * outcome has arrived. The counters are plain ints with no locking, so callers must not race
     * on them.
     */
    private class SyncCompletionChecker {
        private SyncCompletedCallback callback;
        private int completedCount;
        private int totalCompletedCount;
        /**
         * Counts failed uploads. A single failure turns the final outcome into `handleFailure`.
         */
        private int errorCount;

        public SyncCompletionChecker(int totalCompletedCount, SyncCompletedCallback callback) {
            this.totalCompletedCount = totalCompletedCount;
            this.callback = callback;
        }

        public void incrementComplete() {
            completedCount++;
            checkCompleted();
        }

        public void incrementError() {
            errorCount++;
            checkCompleted();
        }

        private void checkCompleted() {
            // Worked example with a total of 3. Three completions give success. Two completions
            // plus one error reach 2 + 1 >= 3 and give failure. Before the last outcome arrives,
            // neither branch fires.
            if (completedCount >= totalCompletedCount && errorCount == 0) {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }
            else if (completedCount + errorCount >= totalCompletedCount) {
                if (callback != null) {
                    // The failure carries an `OndagoError` built with null values. Callers learn
                    // only that at least one upload failed, not which one.
                    callback.handleFailure(new OndagoError(null, null));
                }
            }
        }

    }

    /**
     * Completion callback for `syncQueuedFilesToUpload`. It is called with success immediately
     * when the queue is empty.
     */
    public interface SyncCompletedCallback {
        void handleSuccess();
        void handleFailure(OndagoError err);
    }

    /**
     * Stays null until `setDataSyncManager` is called. Before that, flag changes are persisted but
     * no sync is scheduled or unscheduled.
     */
    private DataSyncManager dataSyncManager;
    /**
     * Mirrors the value persisted in `AppStateManager`, so the flag survives restarts.
     */
    private boolean dataOutOfSync;
    /**
     * A value of -1 or less means "use `READ_QUERY_TIMEOUT`". Any value of zero or more replaces
     * it as the read-once deadline in milliseconds.
     */
    private int timeoutOverride = -1;

    private final FirebaseSystem system;
    private final NetworkManager networkManager;
    private final AssetManager assetManager;
    private final AppStateManager appStateManager;
    private final AsyncManager asyncManager;
    private AnalyticsManager analyticsManager;

    /**
     * Maps each caller callback to the backend listener created for it, so `removeReadCallback`
     * can detach that listener later. Only continuous (not read-once) reads are stored.
     * Registering the same caller callback again replaces the earlier entry.
     */
    private final HashMap<FirebaseManagerReadCallback, FirebaseSystem.ReadCallback> registeredReadCallbacks;

    public FirebaseManager(FirebaseSystem system, NetworkManager networkManager, AssetManager assetManager, AppStateManager appStateManager, AsyncManager asyncManager, AnalyticsManager analyticsManager) {
        this.system = system;
        this.networkManager = networkManager;
        this.assetManager = assetManager;
        this.appStateManager = appStateManager;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;
        this.registeredReadCallbacks = new HashMap<>();

        // Restores the flag from persisted state without calling `setDataOutOfSync`, so
        // construction never schedules a sync on its own.
        this.dataOutOfSync = this.appStateManager.isFirebaseDataOutOfSync();
    }

    /**
     * Keeps the in-memory flag and the persisted flag equal. It schedules a sync when data becomes
     * out of sync and unschedules it when the data is back in sync.
     */
    private void setDataOutOfSync(boolean dataOutOfSync) {
        this.dataOutOfSync = dataOutOfSync;
        appStateManager.setFirebaseDataOutOfSync(dataOutOfSync);
        if (dataOutOfSync) {
            if (this.dataSyncManager != null) {
                this.dataSyncManager.scheduleSyncIfNecessary(false);
            }
        }
        else {
            if (this.dataSyncManager != null) {
                this.dataSyncManager.unscheduleSyncIfNecessary();
            }
        }
    }

    public boolean isDataOutOfSync() {
        return this.dataOutOfSync;
    }

    public void setDataSyncManager(DataSyncManager dataSyncManager) {
        this.dataSyncManager = dataSyncManager;
    }

    /**
     * A null query is ignored. Otherwise the query's read path is forwarded to the backend.
     */
    public void keepSynced(FirebaseQuery query, final boolean keepSynced) {
        if (query != null) {
            system.keepSynced(query.getReadPath(), keepSynced);
        }
    }

    /**
     * Affects only reads started after this call. Passing 0 makes the deadline fire as soon as the
     * timer runs it. Passing -1 restores the 5000 ms default.
     */
    public void overrideTimeoutDelay(int milliseconds) {
        this.timeoutOverride = milliseconds;
    }

    /**
     * The result is never negative, because any override of -1 or less falls back to 5000. This
     * keeps `Timer.schedule` from rejecting a negative delay.
     */
    private int readTimeoutDelay() {
        return this.timeoutOverride <= -1 ? READ_QUERY_TIMEOUT : this.timeoutOverride;
    }

    /**
     * Probes network quality first, then chooses among the local cache, an empty result, and a
     * backend read. When a read-once query times out, the cache is tried before a timeout error is
     * reported. A `keepLocalCopy` query refreshes the cache on every delivered result.
     */
    public void executeForRead(final FirebaseQuery query, final FirebaseManagerReadCallback callback) {

        // First check for network connection
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                // With no connection, the only possible answer is the cache, unless the query
                // bypasses it. With no cached value, the caller gets `noNetworkConnection`.
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality)) {
                    if (query != null && !query.isBypassLocalCache()) {
                        final JSON jsonReponse = loadFromLocalCache(query);
                        if (jsonReponse != null) {
                            callback.handleDataChanged(jsonReponse);
                        }
                        else {
                            callback.handleReadFailed(OndagoErrors.noNetworkConnection());
                        }
                    }
                    else {
                        callback.handleReadFailed(OndagoErrors.noNetworkConnection());
                    }
                }
                else {
                    // A null query with a usable connection is answered with an empty map, and the
                    // backend is not touched.
                    if (query == null) {
                        if (callback != null) { callback.handleDataChanged(new SimpleJSONMap()); }
                    }
                    else {

                        // If we have a bad connection... no use trying to read from the database
                        if (quality != null && !NetworkManager.NetworkConnectionQuality.GOOD.equals(quality))
                        {
                            // For a quality that is known but not GOOD (for example BAD or
                            // UNKNOWN), a cache hit answers the read and no backend call is made.
                            // A null quality or a cache miss falls through to the backend read.
                            if (!query.isBypassLocalCache()) {
                                // Check local cache
                                final JSON jsonReponse = loadFromLocalCache(query);
                                if (jsonReponse != null) {
                                    callback.handleDataChanged(jsonReponse);
                                    // Returning here is what skips the backend read. Without it,
                                    // the caller would also receive the remote result.
                                    return;
                                }
                            }
                        }

                        // Execute read
                        FirebaseSystem.ReadCallback readCallback;
                        // With no `orderBy`, the read has no ordering and the `equalTo` value is
                        // not sent. With an `orderBy`, the read orders by that child and filters
                        // by `getEqualTo()`.
                        FirebaseOrderByType orderByType = FirebaseOrderByType.NONE;
                        String orderVal = null;
                        String orderBy = query.getOrderBy();
                        if (orderBy != null)
                        {
                            orderByType = FirebaseOrderByType.CHILD;
                            orderVal = query.getEqualTo();
                        }
                        // A deadline task is created for every read, but it is scheduled only for
                        // read-once queries. For continuous reads it is never scheduled, so
                        // `timedOut` stays false.
                        final TimeoutTimerTask timeoutTask = new TimeoutTimerTask();
                        readCallback = new FirebaseSystem.ReadCallback() {
                            @Override
                            public void onReadFailed(int errorCode, String errorMessage) {
                                // Every failure is logged first, including the synthetic timeout
                                // posted by the deadline task.
                                analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                                timeoutTask.cancel();
                                // A bypass-cache query gets the raw failure even after a timeout.
                                // The error is built from the code and message it received, which
                                // for a timeout are -1234 and the timeout error's code.
                                if (query.isBypassLocalCache()) {
                                    if (callback != null) { callback.handleReadFailed(OndagoErrors.firebaseErrorReading(errorCode, errorMessage)); }
                                }
                                else {
                                    // Otherwise a cached copy turns the failure into a successful
                                    // delivery. This applies both to backend errors and to
                                    // timeouts.
                                    JSON jsonReponse = loadFromLocalCache(query);
                                    if (jsonReponse != null) {
                                        callback.handleDataChanged(jsonReponse);
                                    }
                                    else {
                                        // A miss with no timeout passes the backend error through.
                                        // A miss after the deadline fired reports
                                        // `firebaseQueryTimeout()` instead of a generic reading
                                        // error.
                                        if (!timeoutTask.isTimedOut()) {
                                            timeoutTask.cancel();
                                            if (callback != null) { callback.handleReadFailed(OndagoErrors.firebaseErrorReading(errorCode, errorMessage)); }
                                        }
                                        else {
                                            if (callback != null) { callback.handleReadFailed(OndagoErrors.firebaseQueryTimeout()); }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onDataChanged(JSON response) {
                                boolean deliver;
                                synchronized (timeoutTask) {
                                    // Delivery happens unless this is a read-once query whose
                                    // deadline already fired; the caller was already answered with
                                    // the cache or a timeout, so the late result is dropped.
                                    // Continuous reads are always delivered, because their
                                    // deadline is never scheduled.
                                    deliver = !timeoutTask.isTimedOut() || !query.isReadOnce();
                                    if (deliver) {
                                        timeoutTask.cancel();
                                    }
                                }
                                if (deliver) {
                                    // Only delivered, non-null results are cached, under the key
                                    // built from the read path. Dropped late results never
                                    // overwrite the cache.
                                    if (query.isKeepLocalCopy() && response != null) {
                                        saveToLocalCache(query, response);
                                    }
                                    if (callback != null) { callback.handleDataChanged(response); }
                                }
                            }
                        };
                        timeoutTask.setReadCallback(readCallback);
                        // Only continuous reads are stored for removal. A read-once listener is
                        // never recorded, so `removeReadCallback` cannot detach it.
                        if (!query.isReadOnce()) {
                            registeredReadCallbacks.put(callback, readCallback);
                        }
                        if (query.isReadOnce()) {
                            // The deadline is scheduled before the backend read starts, so a
                            // backend that answers synchronously still finds the task ready to be
                            // cancelled.
                            READ_TIMEOUT_TIMER.schedule(timeoutTask, readTimeoutDelay());
                        }
                        system.read(query.getReadPath(), orderBy, orderByType, orderVal, query.isReadOnce(), readCallback);
                    }
                }
            }
        });

    }

    /**
     * A callback that was never registered, or was already removed, is ignored. The backend
     * listener is detached only when a mapping existed.
     */
    public void removeReadCallback(FirebaseManagerReadCallback callback) {
        FirebaseSystem.ReadCallback sysCallback = registeredReadCallbacks.remove(callback);
        if (sysCallback != null) {
            system.removeReadCallback(sysCallback);
        }
    }

    /**
     * Probes the network and records the out-of-sync state before writing. A null query, or a
     * query with no writes, reports success without calling the backend.
     */
    public void executeForWrite(final FirebaseQuery query, final FirebaseManagerWriteCallback callback) {

        // First check for network connection
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                // Only NONE and BAD mark data as out of sync. UNKNOWN and GOOD clear the flag, and
                // this also runs when the quality probe itself failed, which reports UNKNOWN.
                determineIfOutOfSync(quality);

                if (query == null) {
                    if (callback != null) { callback.handleQuerySucceeded(); }
                }
                else {
                    final Map<String, JSON> writes = query.getWrites();
                    // All entries of the write map are handed to the backend in one `write` call,
                    // and one outcome is reported for the whole map.
                    if (writes != null && writes.size() > 0) {
                        // Execute write
                        system.write(writes, new FirebaseSystem.WriteCallback() {
                            @Override
                            public void handleWriteFailed(int errorCode, String errorDetails, String errorMessage) {
                                // The failure is logged to analytics only when a callback is
                                // present. The error is built once so the log and the callback
                                // receive the same object.
                                if (callback != null) {
                                    final OndagoError err = OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage);
                                    analyticsManager.logInternalError("firebase", err);
                                    callback.handleQueryFailed(err);
                                }
                            }

                            @Override
                            public void handleWriteCompleted() {
                                if (callback != null) { callback.handleQuerySucceeded(); }
                            }
                        });
                    }
                    else {
                        if (callback != null) { callback.handleQuerySucceeded(); }
                    }
                }
            }
        });

    }

    /**
     * Same flow as `executeForWrite`, except that a non-null query always reaches the backend
     * `delete` with its delete path, because there is no empty-map shortcut.
     */
    public void executeForDelete(final FirebaseQuery query, final FirebaseManagerWriteCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                determineIfOutOfSync(quality);

                if (query == null) {
                    if (callback != null) { callback.handleQuerySucceeded(); }
                }
                else {
                    // There is no local cache update here. Cached reads of the deleted path can
                    // keep returning old data until a later read overwrites the cache.
                    system.delete(query.getDeletePath(), new FirebaseSystem.WriteCallback() {
                        @Override
                        public void handleWriteFailed(int errorCode, String errorDetails, String errorMessage) {
                            if (callback != null) {
                                final OndagoError err = OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage);
                                analyticsManager.logInternalError("firebase", err);
                                callback.handleQueryFailed(err);
                            }
                        }

                        @Override
                        public void handleWriteCompleted() {
                            if (callback != null) { callback.handleQuerySucceeded(); }
                        }
                    });
                }
            }
        });
    }

    /**
     * Normalises a JSON value into a list for the converter. A null or scalar value gives an empty
     * list. A list is converted as is. A map is treated as a list of its values.
     */
    public static <T> List<T> convert(JSON json, BaseConverter<T> conv) {
        if (json == null) {
            return new ArrayList<T>();
        }
        if (json.isList()) {
            return conv.convert((JSONList) json);
        }
        else if (json.isMap()) {
            // Treat the result like a list of values
            JSONList l = new SimpleJSONList();
            // Example: {"a":{...},"b":{...}} becomes a list of those two child maps, in the order
            // of `keySet()`. The keys themselves are discarded.
            JSONMap m = (JSONMap)json;
            for (String key : m.keySet()) {
                l.add(m.getMap(key));
            }
            return conv.convert(l);
        }
        // Any value that is neither a list nor a map, such as a plain string, ends up here.
        return new ArrayList<T>();
    }

    /**
     * Builds the cache key from the read path. Example: segments ["users","42"] give
     * "FirebaseManager_users_42_". An empty path gives just "FirebaseManager_".
     */
    private String buildAssetManagerUrlFromQuery(FirebaseQuery query) {
        StringBuilder sb = new StringBuilder();
        sb.append("FirebaseManager_");
        for (String s : query.getReadPath()) {
            sb.append(s);
            sb.append("_");
        }
        return sb.toString();
    }

    /**
     * Returns null when nothing is cached. Callers treat null as a cache miss.
     */
    private JSON loadFromLocalCache(FirebaseQuery query) {
        String url = buildAssetManagerUrlFromQuery(query);
        return assetManager.loadLocalJSONAsset(url);
    }

    private void saveToLocalCache(FirebaseQuery query, JSON obj) {
        String url = buildAssetManagerUrlFromQuery(query);
        assetManager.saveJSONAssetLocally(url, obj);
    }

    /**
     * Unlike `executeForRead`, there is no cache and no quality branching. The probe only enables
     * or disables the backend network before the call goes through.
     */
    public void readCollectionFromFirestore(final String path, final FirebaseManagerReadCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                system.readCollectionFromFirestore(path, new FirebaseSystem.ReadCallback() {
                    @Override
                    public void onReadFailed(int errorCode, String errorMessage) {
                        analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                        callback.handleReadFailed(OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                    }

                    @Override
                    public void onDataChanged(JSON response) {
                        callback.handleDataChanged(response);
                    }
                });
            }
        });
    }

    public void readDocumentFromFirestore(final String path, final FirebaseManagerReadCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                system.readDocumentFromFirestore(path, new FirebaseSystem.ReadCallback() {
                    @Override
                    public void onReadFailed(int errorCode, String errorMessage) {
                        analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                        callback.handleReadFailed(OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                    }

                    @Override
                    public void onDataChanged(JSON response) {
                        callback.handleDataChanged(response);
                    }
                });
            }
        });
    }

    /**
     * Copies each query field out of the `FirestoreQuery` and passes them all to the backend in a
     * single call. Results are not cached.
     */
    public void queryFirestore(final FirestoreQuery query, final FirebaseManagerReadCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {

                String path = query.getPath();
                List<FirestoreQuery.QueryFilter> filters = query.getFilters();
                String orderByFieldId = query.getOrderByFieldId();
                boolean orderbyAscending = query.isOrderbyAscending();
                String startFieldId = query.getStartFieldId();
                boolean startAfter = query.isStartAfter();
                Object startValue = query.getStartValue();
                int nbMaxResults = query.getNbMaxResults();
                system.queryFirestore(path, filters, orderByFieldId, orderbyAscending, startFieldId, startAfter, startValue, nbMaxResults, new FirebaseSystem.ReadCallback() {
                    @Override
                    public void onReadFailed(int errorCode, String errorMessage) {
                        analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                        callback.handleReadFailed(OndagoErrors.firebaseErrorReading(errorCode, errorMessage));
                    }

                    @Override
                    public void onDataChanged(JSON response) {
                        callback.handleDataChanged(response);
                    }
                });
            }
        });
    }

    /**
     * The out-of-sync flag is updated from the probed quality, just as for path-based writes, and
     * the backend write is attempted whatever the quality.
     */
    public void writeToFirestore(final String path, final JSON obj, final FirebaseManagerWriteCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                determineIfOutOfSync(quality);

                system.writeToFirestore(path, obj, new FirebaseSystem.WriteCallback() {
                    @Override
                    public void handleWriteFailed(int errorCode, String errorDetails, String errorMessage) {
                        analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage));
                        if (callback != null) { callback.handleQueryFailed(OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage)); }
                    }

                    @Override
                    public void handleWriteCompleted() {
                        if (callback != null) { callback.handleQuerySucceeded(); }
                    }
                });
            }
        });
    }

    /**
     * Same flag update and pass-through as `writeToFirestore`, with a delete in place of the
     * write.
     */
    public void deleteFromFirestore(final String path, final FirebaseManagerWriteCallback callback) {
        checkNetworkConnection(false, new CheckNetworkConnectionCallback() {
            @Override
            public void handleDone(NetworkManager.NetworkConnectionQuality quality) {
                determineIfOutOfSync(quality);

                system.deleteFromFirestore(path, new FirebaseSystem.WriteCallback() {
                    @Override
                    public void handleWriteFailed(int errorCode, String errorDetails, String errorMessage) {
                        analyticsManager.logInternalError("firebase", OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage));
                        if (callback != null) { callback.handleQueryFailed(OndagoErrors.firebaseErrorWriting(errorCode, errorDetails, errorMessage)); }
                    }

                    @Override
                    public void handleWriteCompleted() {
                        if (callback != null) { callback.handleQuerySucceeded(); }
                    }
                });
            }
        });
    }

    public interface FirebaseManagerReadCallback {
        void handleDataChanged(JSON jsonObject);
        void handleReadFailed(OndagoError err);
    }

    public interface FirebaseManagerWriteCallback {
        void handleQuerySucceeded();
        void handleQueryFailed(OndagoError err);
    }

    public interface FirebaseManagerFunctionCallback {
        void handleSuccess(JSON response);
        void handleFailure(OndagoError err);
    }

    public interface FirebaseManagerDownloadCallback {
        void handleSuccess(byte[] data);
        void handleFailure(OndagoError err);
    }

    /**
     * No network probe here. The call goes straight to the backend, and only failures are logged.
     */
    public void callFunction(final String functionName, final Map<String, Object> params, final FirebaseManagerFunctionCallback callback) {
        system.callFunction(functionName, params, new FirebaseSystem.FunctionCallback() {
            @Override
            public void handleFailure(OndagoError err) {
                analyticsManager.logInternalError("firebase", err);
                if (callback != null) { callback.handleFailure(err); }
            }

            @Override
            public void handleCompleted(JSON response) {
                if (callback != null) { callback.handleSuccess(response); }
            }
        });
    }

    public interface UploadCallback {
        void handleSuccess(String url);
        void handleFailure(OndagoError err);
    }

    public void uploadBitmap(final String path, final GenericBitmap bitmap, final UploadCallback callback) {

        queueBitmapToUpload(path, bitmap);

        // The byte form is used both for the offline copy and for the upload. The bitmap itself is
        // used for the caches written after a successful upload.
        final byte[] data = bitmap.toByteArray();
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                // NONE, BAD and UNKNOWN are all treated as offline here. This is stricter than
                // `determineIfOutOfSync`, which treats UNKNOWN as connected.
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.BAD.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.UNKNOWN.equals(quality)) {
                    // Save local file...
                    assetManager.saveLocalAsset("f_storage://" + path, data);
                    if (callback != null) {
                        callback.handleSuccess("f_storage://" + path);
                    }

                }
                else {
                    // Perform upload
                    system.uploadFile(path, data, new FirebaseSystem.UploadCallback() {
                        @Override
                        public void handleFailure(String errorMessage) {
                            // The queued copy is removed even when the upload fails, so a failed
                            // direct upload is not retried by `syncQueuedFilesToUpload`.
                            removeFromFileToUploadQueue(path);
                            if (callback != null) {
                                callback.handleFailure(new OndagoError(errorMessage, errorMessage));
                            }
                        }

                        @Override
                        public void handleCompleted(String url) {
                            removeFromFileToUploadQueue(path);
                            // The bitmap is cached under both the storage path and the returned
                            // URL, so it can be found locally by either key.
                            assetManager.saveBitmapToLocalAsset("f_storage://" + path, bitmap);
                            assetManager.saveBitmapToLocalAsset(url, bitmap);
                            if (callback != null) {
                                callback.handleSuccess(url);
                            }
                        }
                    });
                }
            }

            // When the quality check fails, the queued copy stays in place, so a later sync can
            // still upload it.
            public void handleFailure(OndagoError err) {
                if (callback != null) {
                    callback.handleFailure(err);
                }
            }
        });

    }

    /**
     * Byte-array version of `uploadBitmap`, with the same queue-first and offline-success
     * behaviour. Unlike `uploadBitmap`, it also logs upload failures to analytics.
     */
    public void uploadFile(final String path, final byte[] data, final UploadCallback callback) {

        // The queue key is derived from the path, so uploading the same path again overwrites the
        // earlier queued bytes.
        queueFileToUpload(path, data);

        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.BAD.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.UNKNOWN.equals(quality)) {
                    // Save local file...
                    assetManager.saveLocalAsset("f_storage://" + path, data);
                    if (callback != null) {
                        callback.handleSuccess("f_storage://" + path);
                    }

                }
                else {
                    // When the upload completes, the queued entry is dropped before the bytes are
                    // cached, so the queue never holds data that is already uploaded.
                    system.uploadFile(path, data, new FirebaseSystem.UploadCallback() {
                        @Override
                        public void handleFailure(String errorMessage) {
                            removeFromFileToUploadQueue(path);
                            final OndagoError err = new OndagoError(errorMessage, errorMessage);
                            analyticsManager.logInternalError("firebase", err);

                            if (callback != null) {
                                callback.handleFailure(err);
                            }
                        }

                        @Override
                        public void handleCompleted(String url) {
                            removeFromFileToUploadQueue(path);
                            // The data is cached under both the storage path and the returned URL,
                            // just like the bitmap version.
                            assetManager.saveLocalAsset("f_storage://" + path, data);
                            assetManager.saveLocalAsset(url, data);
                            if (callback != null) {
                                callback.handleSuccess(url);
                            }
                        }
                    });
                }
            }

            public void handleFailure(OndagoError err) {
                if (callback != null) {
                    callback.handleFailure(err);
                }
            }
        });

    }

    /**
     * Downloads only when quality is GOOD. Otherwise it serves the pending upload copy first, then
     * the cached copy, and reports `noNetworkConnection` only when neither exists.
     */
    public void downloadFile(final String path, final FirebaseManagerDownloadCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                // Any quality other than GOOD, including UNKNOWN, skips the backend entirely.
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(quality)) {
                    // Download from Firebase Storage
                    system.downloadFile(path, new FirebaseSystem.DownloadCallback() {
                        @Override
                        public void handleFailure(OndagoError err) {
                            analyticsManager.logInternalError("firebase", err);
                            if (callback != null) {
                                callback.handleFailure(err);
                            }
                        }

                        @Override
                        public void handleCompleted(byte[] data) {
                            assetManager.saveLocalAsset("f_storage://" + path, data);
                            if (callback != null) {
                                callback.handleSuccess(data);
                            }
                        }
                    });
                }
                else {
                    // Check if the file is queued for upload
                    String queryUploadUrl = "f_storage://uploadQueue/" + forgeFileToUploadLocalFileName(path);
                    // The queued copy is checked first because it holds the newest bytes for that
                    // path when an upload is still pending.
                    if (assetManager.isLocalAssetExists(queryUploadUrl)) {
                        byte[] data = assetManager.loadLocalAsset(queryUploadUrl);
                        if (callback != null) {
                            callback.handleSuccess(data);
                        }
                    }
                    else {
                        // This falls back to the copy saved by earlier downloads, successful
                        // uploads, or offline uploads.
                        String localUrl = "f_storage://" + path;
                        if (assetManager.isLocalAssetExists(localUrl)) {
                            byte[] data = assetManager.loadLocalAsset(localUrl);
                            if (callback != null) {
                                callback.handleSuccess(data);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.handleFailure(OndagoErrors.noNetworkConnection());
                            }
                        }
                    }
                }
            }

            // When the quality check itself fails, the caller always gets `noNetworkConnection`,
            // and the original error is dropped.
            public void handleFailure(OndagoError err) {
                if (callback != null) {
                    callback.handleFailure(OndagoErrors.noNetworkConnection());
                }
            }
        });
    }

    public void deleteFile(final String path, final FirebaseManagerWriteCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.BAD.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.UNKNOWN.equals(quality)) {
                    // Delete local file...
                    assetManager.deleteLocalAsset("f_storage://" + path);
                    // Nothing marks the remote file for deletion later, so offline deletes never
                    // reach the backend.
                    if (callback != null) {
                        callback.handleQuerySucceeded();
                    }

                }
                else {
                    system.deleteFile(path, new FirebaseSystem.WriteCallback() {
                        @Override
                        public void handleWriteFailed(int errorCode, String errorDetails, String errorMessage) {
                            OndagoError err = new OndagoError(errorDetails, errorMessage);
                            // An error code of -13010 is reported as `firebaseFileNotFound` for
                            // the path. Every other code keeps the details and message error.
                            // Logging happens after the callback, using whichever error was
                            // chosen.
                            if (errorCode == -13010) {
                                err = OndagoErrors.firebaseFileNotFound(path);
                                callback.handleQueryFailed(err);
                            }
                            else {
                                callback.handleQueryFailed(err);
                            }
                            analyticsManager.logInternalError("firebase", err);

                        }

                        @Override
                        public void handleWriteCompleted() {
                            callback.handleQuerySucceeded();
                        }
                    });
                }
            }

            public void handleFailure(OndagoError err) {
                analyticsManager.logInternalError("firebase", err);
                callback.handleQueryFailed(err);
            }
        });
    }

    /**
     * Resolves to true when at least one queued upload exists. A null or empty listing resolves to
     * false, and a listing error rejects the promise.
     */
    public Promise<Boolean> areFilesToUploadInQueue() {
        return new Promise<>(resolver -> {
            assetManager.listAllAssetsUrlsWithPrefix("f_storage://uploadQueue/")
                    .then(list -> resolver.resolve(list != null && list.size() > 0))
                    .error(error -> resolver.reject(error));
        });
    }

    /**
     * Uploads every queued file in parallel and reports once through `SyncCompletionChecker`.
     * Successful entries leave the queue. Failed entries stay queued for the next call.
     */
    public void syncQueuedFilesToUpload(SyncCompletedCallback callback) {
        assetManager.listAllAssetsUrlsWithPrefix("f_storage://uploadQueue/")
                .then(urls -> {
                    // The checker is created before the empty check. For an empty list it never
                    // receives an outcome, so the callback is invoked directly instead.
                    SyncCompletionChecker checker = new SyncCompletionChecker(urls.size(), callback);
                    if (urls.isEmpty()) {
                        if (callback != null) {
                            callback.handleSuccess();
                        }
                    } else {
                        for (String currentUrl : urls) {
                            final byte[] data = assetManager.loadLocalAsset(currentUrl);
                            final String finalFirebasePath = forgeFirebaseStoragePathFromFilePath(currentUrl.replaceAll("f_storage://uploadQueue/", ""));
                            system.uploadFile(finalFirebasePath, data, new FirebaseSystem.UploadCallback() {
                                @Override
                                public void handleFailure(String errorMessage) {
                                    // The queued copy is kept on failure, unlike the direct upload
                                    // paths, so the file is retried on the next sync.
                                    checker.incrementError();
                                }

                                @Override
                                public void handleCompleted(String url) {
                                    // Remove from queue...
                                    assetManager.deleteLocalAsset(currentUrl);
                                    // After deleting the queue entry, the bytes are cached under
                                    // the storage path and the returned URL, matching what
                                    // `uploadFile` stores.
                                    assetManager.saveLocalAsset("f_storage://" + finalFirebasePath, data);
                                    assetManager.saveLocalAsset(url, data);
                                    checker.incrementComplete();
                                }
                            });
                        }
                    }
                })
                .error(error -> {
                    // A listing failure reaches the callback directly, and no uploads are
                    // attempted.
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                });
    }

    /**
     * True while an upload for this path is staged locally, whether it is waiting for the network
     * or still in flight.
     */
    public boolean isFileQueuedForUpload(String path) {
        String queryUploadUrl = "f_storage://uploadQueue/" + forgeFileToUploadLocalFileName(path);
        return assetManager.isLocalAssetExists(queryUploadUrl);
    }

    /**
     * Both queue writers share this key scheme with `removeFromFileToUploadQueue` and
     * `isFileQueuedForUpload`, so the same path always maps to the same queue entry.
     */
    private void queueBitmapToUpload(String path, GenericBitmap bitmap) {
        String queryUploadUrl = "f_storage://uploadQueue/" + forgeFileToUploadLocalFileName(path);
        assetManager.saveBitmapToLocalAsset(queryUploadUrl, bitmap);
    }

    private void queueFileToUpload(String path, byte[] data) {
        String queryUploadUrl = "f_storage://uploadQueue/" + forgeFileToUploadLocalFileName(path);
        assetManager.saveLocalAsset(queryUploadUrl, data);
    }

    /**
     * Deleting an entry that does not exist is left to `AssetManager` to handle.
     */
    private void removeFromFileToUploadQueue(String path) {
        String queryUploadUrl = "f_storage://uploadQueue/" + forgeFileToUploadLocalFileName(path);
        assetManager.deleteLocalAsset(queryUploadUrl);
    }

    /**
     * Flattens a storage path into one queue file name. Example: "images/my pic.png" becomes
     * "images_S_my_SP_pic.png". Slashes are replaced before spaces.
     */
    private String forgeFileToUploadLocalFileName(String firebaseStoragePath) {
        return firebaseStoragePath.replaceAll("/", "_S_").replaceAll(" ", "_SP_");
    }

    /**
     * Inverse of the flattening: "_S_" becomes "/" and "_SP_" becomes a space. "_SP_" does not
     * contain "_S_", so the first replacement never breaks a space marker.
     */
    private String forgeFirebaseStoragePathFromFilePath(String filepath) {
        return filepath.replaceAll("_S_", "/").replaceAll("_SP_", " ");
    }

    /**
     * Only NONE and BAD count as out of sync. GOOD and UNKNOWN clear the flag. Each call persists
     * the result and schedules or unschedules the sync.
     */
    private void determineIfOutOfSync(NetworkManager.NetworkConnectionQuality quality) {
        // Update dataOutOfSync flag
        if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality) ||
                NetworkManager.NetworkConnectionQuality.BAD.equals(quality)) {
            // Mark data as out of sync
            setDataOutOfSync(true);
        } else {
            setDataOutOfSync(false);
        }
    }

    public interface CheckNetworkConnectionCallback {
        void handleDone(NetworkManager.NetworkConnectionQuality quality);
    }

    /**
     * Probes quality, then enables the backend network for a usable connection or disables it
     * otherwise. In every case the callback receives the probed quality, whether the toggle
     * succeeded or failed.
     */
    public void checkNetworkConnection(final boolean scheduleSyncIfBad, final CheckNetworkConnectionCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(final NetworkManager.NetworkConnectionQuality quality) {
                // NONE, BAD and UNKNOWN disable the backend network. Operations that run next,
                // such as a BAD or UNKNOWN read that misses the cache, run with the network
                // disabled.
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.BAD.equals(quality) ||
                        NetworkManager.NetworkConnectionQuality.UNKNOWN.equals(quality)) {
                    // Disable network
                    disableNetwork(new DoneCallback() {
                        @Override
                        public void handleDone() {
                            if (callback != null) {
                                callback.handleDone(quality);
                            }
                        }

                        @Override
                        public void handleFailure() {
                            if (callback != null) {
                                callback.handleDone(quality);
                            }
                        }
                    });
                }
                else {
                    // Enable network
                    enableNetwork(new DoneCallback() {
                        @Override
                        public void handleFailure() {
                            if (callback != null) {
                                callback.handleDone(quality);
                            }
                        }

                        @Override
                        public void handleDone() {
                            if (callback != null) {
                                callback.handleDone(quality);
                            }
                        }
                    });
                }
            }

            // A failed probe is reported as UNKNOWN without toggling the network, so the backend
            // keeps its current network state.
            @Override
            public void handleFailure(OndagoError err) {
                if (callback != null) {
                    callback.handleDone(NetworkManager.NetworkConnectionQuality.UNKNOWN);
                }
            }
        });
    }

    public interface DoneCallback {
        void handleDone();
        void handleFailure();
    }

    /**
     * A successful enable also clears the out-of-sync flag by treating the connection as GOOD,
     * which unschedules any pending sync.
     */
    public void enableNetwork(DoneCallback callback) {
        system.enableNetwork(new DoneCallback() {
            @Override
            public void handleFailure() {
                callback.handleFailure();
            }

            @Override
            public void handleDone() {
                // This runs before notifying the caller, so the flag is already cleared when
                // `handleDone` executes.
                determineIfOutOfSync(NetworkManager.NetworkConnectionQuality.GOOD);
                callback.handleDone();
            }
        });
    }

    /**
     * Passes the callback straight through. Disabling the network does not mark data as out of
     * sync; only writes and deletes through `determineIfOutOfSync` do that.
     */
    public void disableNetwork(final DoneCallback callback) {
        system.disableNetwork(callback);
    }

}
