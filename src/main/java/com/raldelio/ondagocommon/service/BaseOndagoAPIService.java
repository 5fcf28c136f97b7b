/*
 * Base for services that talk to the REST API and to Firebase, wrapping NetworkManager and
 * FirebaseManager calls so subclasses deal only in JSON values and small callback interfaces. REST
 * reads run in a task from AsyncManager and deliver results on the main thread; the Firebase
 * wrappers forward straight through, casting read results to JSONMap or JSONList. Some wrappers
 * skip a null callback while others call it unconditionally, so subclasses must pass a callback to
 * the read, write, query and function methods. BatchableWriteCallback lets several writes report
 * to one CallbackAggregator.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.async.CallbackAggregator;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.Map;

@Deprecated
public abstract class BaseOndagoAPIService {

    private final NetworkManager networkManager;
    private final Environment environment;
    private final FirebaseManager firebaseManager;
    private final AsyncManager asyncManager;
    private final ApplicationConfiguration appConfig;

    public BaseOndagoAPIService(
            NetworkManager networkManager,
            Environment environment,
            FirebaseManager firebaseManager,
            AsyncManager asyncManager,
            ApplicationConfiguration appConfig
    ) {
        this.networkManager = networkManager;
        this.environment = environment;
        this.firebaseManager = firebaseManager;
        this.asyncManager = asyncManager;
        this.appConfig = appConfig;
    }

    /**
     * The dev key is used when Environment.isDev() is true, otherwise the prod key.
     */
    private String getAPIKey() {
        return this.environment.isDev()?
                this.appConfig.getOptimusDevAPIKey() :
                this.appConfig.getOptimusProdAPIKey();
    }

    /**
     * Builds the URL by plain concatenation of the environment's REST base URL and apiPath, so
     * apiPath must carry any separating slash the base URL lacks. The request is sent from a task
     * scheduled with executeOnce; a null callback still sends the request but drops its result.
     */
    protected void get(final String apiPath,
                       final Map<String, String> parameters,
                       final BaseOndagoAPICallback callback) {
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // The apiKey header is resolved inside the task, so it reflects the environment
                // and keys at send time rather than at call time.
                NetworkRequest request = NetworkRequest.create(
                        new NetworkUrl(environment.restAPIBaseUrl() + apiPath)
                )
                        .withHeader("apiKey", getAPIKey())
                        .withSaveResponseLocallyForOfflineUse(true)
                        .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
                        .withParameters(parameters);

                networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleSuccess(final NetworkResponse response) {
                        if (callback != null) {
                            // Delivery is moved to the main thread, so callers run there whatever
                            // thread the network callback used.
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.handleSuccess(response);
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(final OndagoError error, NetworkResponse response) {
                        if (callback != null) {
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.handleFailure(error);
                                }
                            });
                        }
                    }

                    // Progress is ignored; callers of get only see the final outcome.
                    @Override
                    public void handleProgress(long current, long total) {

                    }
                });
            }
        });
    }

    /**
     * Casts whatever FirebaseManager returns to JSONMap; a null document passes through as null,
     * while a non-map value raises ClassCastException inside the listener.
     */
    protected void getDocumentFromFirestore(
            String documentPath,
            final ReadCallback<JSONMap> callback
    ) {

        firebaseManager.readDocumentFromFirestore(
                documentPath,
                new FirebaseManager.FirebaseManagerReadCallback() {
                    @Override
                    public void handleReadFailed(OndagoError error) {
                        callback.handleFailure(error);
                    }

                    @Override
                    public void handleDataChanged(JSON data) {
                        callback.handleSuccess((JSONMap) data);
                    }
                }
        );
    }

    /**
     * Same shape as getDocumentFromFirestore but expects a JSONList for the collection.
     */
    protected void getCollectionFromFirestore(
            String documentPath,
            final ReadCallback<JSONList> callback
    ) {

        firebaseManager.readCollectionFromFirestore(
                documentPath,
                new FirebaseManager.FirebaseManagerReadCallback() {
                    @Override
                    public void handleReadFailed(OndagoError error) {
                        callback.handleFailure(error);
                    }

                    @Override
                    public void handleDataChanged(JSON data) {
                        callback.handleSuccess((JSONList) data);
                    }
                }
        );
    }

    /**
     * Translates FirebaseManager's succeeded and failed callbacks into WriteCallback; this method
     * and writeCollectionToFirestore call the callback without a null check.
     */
    protected void writeDocumentToFirestore(String documentPath,
                                            JSONMap data,
                                            final WriteCallback callback) {

        firebaseManager.writeToFirestore(
                documentPath,
                data,
                new FirebaseManager.FirebaseManagerWriteCallback() {
                    @Override
                    public void handleQuerySucceeded() {
                        callback.handleSuccess();
                    }

                    @Override
                    public void handleQueryFailed(OndagoError error) {
                        callback.handleFailure(error);
                    }
                }
        );
    }

    protected void writeCollectionToFirestore(String documentPath,
                                              JSONList listOfData,
                                              final WriteCallback callback) {

        firebaseManager.writeToFirestore(
                documentPath,
                listOfData,
                new FirebaseManager.FirebaseManagerWriteCallback() {
                    @Override
                    public void handleQuerySucceeded() {
                        callback.handleSuccess();
                    }

                    @Override
                    public void handleQueryFailed(OndagoError error) {
                        callback.handleFailure(error);
                    }
                }
        );
    }

    /**
     * Unlike the write wrappers, a null callback is allowed here and the delete still runs.
     */
    protected void deleteDocumentFromFirestore(String documentPath, final WriteCallback callback) {
        firebaseManager.deleteFromFirestore(
                documentPath,
                new FirebaseManager.FirebaseManagerWriteCallback() {
                    @Override
                    public void handleQuerySucceeded() {
                        if (callback != null) {
                            callback.handleSuccess();
                        }
                    }

                    @Override
                    public void handleQueryFailed(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Callback form of the query; the Promise overload below wraps the same FirebaseManager call.
     */
    protected void queryFirestore(FirestoreQuery query, final ReadCallback<JSONList> callback) {
        firebaseManager.queryFirestore(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                callback.handleFailure(error);
            }

            @Override
            public void handleDataChanged(JSON data) {
                callback.handleSuccess((JSONList) data);
            }
        });
    }

    /**
     * Resolves with the data passed through UnsafeCastUtils.cast instead of a checked cast, and
     * rejects with the read error.
     */
    protected Promise<JSONList> queryFirestore(FirestoreQuery query) {
        return new Promise<JSONList>((callback) -> {
            firebaseManager.queryFirestore(query, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleReadFailed(OndagoError error) {
                    callback.reject(error);
                }

                @Override
                public void handleDataChanged(JSON data) {
                    callback.resolve(UnsafeCastUtils.cast(data));
                }
            });
        });
    }

    /**
     * Passes the function result straight through as JSON, with no cast.
     */
    protected void callFirebaseFunction(final String functionName, final Map<String, Object> parameters, final ReadCallback<JSON> callback) {
        firebaseManager.callFunction(
                functionName,
                parameters,
                new FirebaseManager.FirebaseManagerFunctionCallback() {
                    @Override
                    public void handleSuccess(JSON data) {
                        callback.handleSuccess(data);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.handleFailure(error);
                    }
                }
        );
    }

    /**
     * Wraps UploadCallback so that a null callback is tolerated; the uploaded file URL is passed
     * on unchanged.
     */
    protected void uploadBitmap(String path, GenericBitmap bitmap, final FirebaseManager.UploadCallback callback) {

        firebaseManager.uploadBitmap(
                path,
                bitmap,
                new FirebaseManager.UploadCallback() {
                    @Override
                    public void handleSuccess(String uploadedFileUrl) {
                        if (callback != null) {
                            callback.handleSuccess(uploadedFileUrl);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Byte-array counterpart of uploadBitmap with the same null-tolerant forwarding.
     */
    protected void uploadFile(String path, byte[] data, final FirebaseManager.UploadCallback callback) {

        firebaseManager.uploadFile(
                path,
                data,
                new FirebaseManager.UploadCallback() {
                    @Override
                    public void handleSuccess(String uploadedFileUrl) {
                        if (callback != null) {
                            callback.handleSuccess(uploadedFileUrl);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Delivers the downloaded bytes as received; a null callback lets the download run with its
     * result ignored.
     */
    protected void downloadFile(String path, final DownloadCallback callback) {
        firebaseManager.downloadFile(
                path,
                new FirebaseManager.FirebaseManagerDownloadCallback() {
                    @Override
                    public void handleSuccess(byte[] data) {
                        if (callback != null) {
                            callback.handleSuccess(data);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                }
        );
    }

    /**
     * Storage deletion follows the same null-tolerant pattern as deleteDocumentFromFirestore.
     */
    protected void deleteFile(String path, final WriteCallback callback) {
        firebaseManager.deleteFile(path, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Generic read outcome used by these wrappers and by other services, such as
     * SecurityService.loadRole in SecurityManager.
     */
    public interface ReadCallback<T> {
        void handleSuccess(T data);

        void handleFailure(OndagoError error);
    }

    public interface WriteCallback {
        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * Raw network outcome for get; subclasses parse the NetworkResponse themselves.
     */
    protected interface BaseOndagoAPICallback {
        void handleSuccess(NetworkResponse data);

        void handleFailure(OndagoError error);
    }

    /**
     * Adapts WriteCallback to CallbackAggregator so a batch of writes reports to one aggregator;
     * setCallbackAggregator must run before any write completes, because every handler
     * dereferences the aggregator.
     */
    public static class BatchableWriteCallback
            implements WriteCallback,
            CallbackAggregator.BatchableCallback<Void> {

        private CallbackAggregator<Void> callbackAggregator;

        @Override
        public void setCallbackAggregator(CallbackAggregator<Void> callbackAggregator) {
            this.callbackAggregator = callbackAggregator;
        }

        @Override
        public void handleSuccess() {
            // The no-argument WriteCallback success maps to the Void success with null, so both
            // paths notify the aggregator the same way.
            handleSuccess(null);
        }

        @Override
        public void handleFailure(OndagoError error) {
            // Identifies itself to the aggregator alongside the error.
            this.callbackAggregator.notifyFailure(this, error);
        }

        @Override
        public void handleSuccess(Void data) {
            this.callbackAggregator.notifySuccess(this, data);
        }
    }

    public interface DownloadCallback {
        void handleSuccess(byte[] data);

        void handleFailure(OndagoError error);
    }
}
