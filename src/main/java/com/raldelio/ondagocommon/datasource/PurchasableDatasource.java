/*
 * Loads in-app purchasable definitions and per-user free-pass ids from the Firebase database with
 * single reads, and returns the results through callbacks. Each read goes through FirebaseManager
 * with a query built from a child path under "purchasables". Raw JSON results pass through
 * processResult, which converts them and throws away the whole batch if any entry has no product
 * lists. For a single purchasable, both an empty or rejected remote result and a failed read fall
 * back to the copy in the application configuration. Read failures are logged to analytics under
 * "inAppPurchase" before the caller's error method runs.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.api_1.PurchasableConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.iap.Purchasable;
import com.raldelio.ondagocommon.tool.IAPDebugger;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class PurchasableDatasource {

    /**
     * Receives converted purchasables. The list may be empty when nothing is stored or when the
     * stored data was rejected.
     */
    public interface LoadPurchasableCallback {
        void handleSuccess(List<Purchasable> purchasables);
        void handleError(OndagoError error);
    }

    /**
     * Receives the free-pass ids for a user. A null user or a path with no list gives an empty
     * list through handleSuccess, not a failure.
     */
    public interface LoadFreePassCallback {
        void handleSuccess(List<String> freePassIds);
        void handleFailure(OndagoError error);
    }

    //====================================================================================================================================================
    //===== FIELDS
    //====================================================================================================================================================

    private final FirebaseManager firebaseManager;
    private final ApplicationConfiguration appConfig;
    private final AnalyticsManager analyticsManager;

    /**
     * Created once per datasource and shared by every processResult call.
     */
    private final PurchasableConverter converter;

    //====================================================================================================================================================
    //===== SETUP
    //====================================================================================================================================================

    public PurchasableDatasource(final FirebaseManager firebaseManager, final ApplicationConfiguration appConfig, final AnalyticsManager analyticsManager) {
        this.firebaseManager    = firebaseManager;
        this.appConfig          = appConfig;
        this.analyticsManager   = analyticsManager;
        this.converter          = new PurchasableConverter();
    }

    //====================================================================================================================================================
    //===== FETCH DATA
    //====================================================================================================================================================

    public void loadPurchasableForMapBundle(String mapBundleIdentifier, final LoadPurchasableCallback callback) {
        // Reads purchasables/mapBundles/<mapBundleIdentifier> once. Unlike loadPurchasable, this
        // read has no local fallback.
        final FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("purchasables")
                .readChild("mapBundles")
                .readChild(mapBundleIdentifier)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleDataChanged(JSON content) {
                // With no callback, the result is not converted and a failure is not logged.
                if (callback!= null) {
                    // processResult returns null when any entry has no product lists, so callers
                    // can receive a null list here.
                    List<Purchasable> data = processResult(content);
                    callback.handleSuccess(data);
                }
            }

            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("inAppPurchase", error);
                    callback.handleError(error);
                }
            }
        });
    }

    /**
     * Tries the remote purchasables/global/<id> first, then the global purchasables in the
     * application configuration. The caller gets one callback on either path. Only the
     * remote-success path checks callback for null.
     */
    public void loadPurchasable(final String purchasableIdentifier, final LoadPurchasableCallback callback) {
        IAPDebugger.logPurchasableDatasourceLoadPurchasable(purchasableIdentifier);

        final FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("purchasables")
                .readChild("global")
                .readChild(purchasableIdentifier)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleDataChanged(JSON content) {
                IAPDebugger.logPurchasableDatasourceLoadPurchasableSucceeded(purchasableIdentifier, content);

                if (callback != null) {
                    List<Purchasable> purchasables = processResult(content);
                    // Null means processResult rejected the data, and empty means nothing was
                    // stored. Both cases use the local copy instead.
                    if (purchasables == null || purchasables.isEmpty()) {
                        // loadLocallyStoredPurchasable, as written, only calls handleSuccess, so
                        // here the caller gets the local list even when it is empty.
                        loadLocallyStoredPurchasable(purchasableIdentifier, new LoadPurchasableCallback() {
                            @Override
                            public void handleSuccess(List<Purchasable> purchasables) {
                                IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackSuccess(purchasables);
                                callback.handleSuccess(purchasables);
                            }

                            @Override
                            public void handleError(OndagoError error) {
                                IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackFailure(error);
                                analyticsManager.logInternalError("inAppPurchase", error);
                                callback.handleError(error);
                            }
                        });

                    } else {
                        IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackSuccess(purchasables);
                        callback.handleSuccess(purchasables);
                    }
                }
            }

            // On a failed read, the local fallback decides the outcome by its content: a non-empty
            // local list is reported as success, and otherwise the original read error is passed
            // on.
            @Override
            public void handleReadFailed(final OndagoError error) {
                IAPDebugger.logPurchasableDatasourceLoadPurchasableFailed(purchasableIdentifier, error);
                IAPDebugger.logPurchasableDatasourceLoadPurchasableFallbackingOnGlobalPurchasables(null);

                loadLocallyStoredPurchasable(purchasableIdentifier, new LoadPurchasableCallback() {
                    @Override
                    public void handleSuccess(List<Purchasable> purchasables) {
                        // An empty local list means there is no fallback, so the remote read error
                        // is reported instead of an empty success.
                        if (purchasables == null || purchasables.size() > 0) {
                            IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackSuccess(purchasables);
                            callback.handleSuccess(purchasables);
                        } else {
                            // This logs the outer remote read error, because the local lookup
                            // produced nothing of its own.
                            IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackFailure(error);
                            analyticsManager.logInternalError("inAppPurchase", error);
                            callback.handleError(error);
                        }
                    }

                    @Override
                    public void handleError(OndagoError error) {
                        IAPDebugger.logPurchasableDatasourceLoadPurchasableCallbackFailure(error);
                        analyticsManager.logInternalError("inAppPurchase", error);
                        callback.handleError(error);
                    }
                });
            }
        });
    }

    /**
     * Looks up the purchasable in the global purchasables map of the application configuration. It
     * runs synchronously and answers only through handleSuccess. A missing map, an unknown id, or
     * data rejected by processResult each give an empty list.
     */
    public void loadLocallyStoredPurchasable(String purchasableIdentifier, LoadPurchasableCallback callback) {
        List<Purchasable> purchasables = null;

        JSONMap purchasablesList = appConfig.getGlobalPurchasables();
        if (purchasablesList != null) {
            // Keys are compared exactly, and the first match stops the scan.
            for (String key : purchasablesList.keySet()) {
                if (key.equals(purchasableIdentifier)) {
                    // The entry is passed as a map, so processResult returns either a one-element
                    // list or null when the entry has no product lists.
                    JSONMap purchasableData = purchasablesList.getMap(key);
                    purchasables = processResult(purchasableData);
                    break;
                }
            }
        }

        if (callback != null) {
            // Null is replaced by an empty list, so callers never get null from this method.
            callback.handleSuccess(purchasables == null ? new ArrayList<Purchasable>() : purchasables);
        }
    }

    /**
     * A null identifier skips the database read and reports success with an empty list.
     */
    public void loadPurchasableFreePassForUser(String userIdentifer, final LoadFreePassCallback callback) {
        if (userIdentifer != null) {
            final FirebaseQuery query = FirebaseQueryBuilder.create()
                    .readOnce(true)
                    .readChild("purchasables")
                    .readChild("freePass")
                    .readChild(userIdentifer)
                    .build();

            firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleDataChanged(JSON content) {
                    List<String> passIds = new ArrayList<>();
                    // Only a JSON list is read, and a map or any other shape at this path gives an
                    // empty list. For example, a stored list ["a", "b"] gives the ids "a" and "b"
                    // in that order.
                    if (content != null && content instanceof JSONList) {
                        JSONList list = (JSONList)content;
                        for (int index=0; index<list.size(); index++) {
                            String id = list.getString(index);
                            passIds.add(id);
                        }
                    }
                    // The id list is built before the callback check, so this work runs even when
                    // there is no callback.
                    if (callback != null) {
                        callback.handleSuccess(passIds);
                    }
                }

                @Override
                public void handleReadFailed(OndagoError error) {
                    if (callback != null) {
                        // As in the other reads, the failure is logged only when a callback is
                        // present.
                        analyticsManager.logInternalError("inAppPurchase", error);
                        callback.handleFailure(error);
                    }
                }
            });

        } else {
            if (callback != null) {
                callback.handleSuccess(new ArrayList<String>());
            }
        }
    }

    //====================================================================================================================================================
    //===== UTILITIES
    //====================================================================================================================================================

    private List<Purchasable> processResult(JSON content) {
        // Converts raw JSON by its shape. Null or empty content gives an empty list, a map becomes
        // one purchasable wrapped in a list, a list is converted entry by entry, and any other
        // value gives an empty list.
        List<Purchasable> purchasables = null;

        if (content == null || content.isEmpty()) {
            purchasables = new ArrayList<Purchasable>();
        } else if (content.isMap()) {
            JSONMap map            = (JSONMap)content;
            Purchasable purchasable = converter.convert(map);
            purchasables            = ArrayUtils.newList(purchasable);
        } else if (content.isList()) {
            JSONList list = (JSONList)content;
            purchasables       = converter.convert(list);
        } else {
            purchasables = new ArrayList<Purchasable>();
        }

        // Make sure that the purchasables are well built. If not, discard them
        boolean isValid = purchasables != null;
        // Each purchasable needs at least one non-null list among active global, active, linked
        // global and linked products. One failing entry makes the whole result null. An empty list
        // passes unchanged, and null from the list converter stays null. For example, with two
        // entries where the second has all four lists null, the result is null, not a one-element
        // list.
        if (purchasables != null) {
            for (Purchasable p : purchasables) {
                boolean hasActiveComponents = (p.getActiveGlobalProducts() != null
                        || p.getActiveProducts() != null);
                boolean hasLinkedComponents = (p.getLinkedGlobalProducts() != null
                        || p.getLinkedProducts() != null);
                isValid = isValid && (hasActiveComponents || hasLinkedComponents);
            }

            if (!isValid) {
                purchasables = null;
            }
        }

        // Callers must handle three outcomes: a non-empty list, an empty list, or null for
        // rejected data.
        return purchasables;
    }
}
