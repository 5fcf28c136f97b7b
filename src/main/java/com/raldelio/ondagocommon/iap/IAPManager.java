/*
 * Connects callers to a platform purchase system for subscription-style products. A product or map
 * bundle is first resolved into purchasables through the datasource, or through a JSON cache file
 * for products. Those purchasables are turned into store SKUs for the current operating system,
 * and then the store is asked to load, verify, buy or restore them. Results reach the caller's
 * callback and also the listeners kept in two maps. One map is keyed by store SKU; the other holds
 * standby listeners keyed by product until their SKUs are known. Each notification first moves the
 * standby listeners into the SKU map, then calls the listeners registered for the notified SKU.
 */
package com.raldelio.ondagocommon.iap;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.datasource.PurchasableDatasource;
import com.raldelio.ondagocommon.datasource.converter.api_1.PurchasableConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.iap.Purchasable;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.tool.IAPDebugger;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage the life cycle of the in app purchase. Communicate
 * with the right {@link IAPSystem} implementation depending on the system.
 */
public class IAPManager {


    /**
     * Callback for {@link #isReady(ReadyCallback)} ()}
     */
    public interface ReadyCallback {

        /**
         * Will be invoked when the iap system is ready.
         */
        public void handleReady();
    }


    /**
     * Callback for {@link #verifyIfProductIsPurchased(Product, VerifyIfProductPurchasedCallback)} (IAPProduct, VerifyIfProductPurchasedCallback)}
     */
    public interface VerifyIfProductPurchasedCallback {

        /**
         * Will be invoked when the product has been
         * verified.
         *
         * @param productSKU      the product sku
         * @param purchasedProduct the purchase information
         */
        public void handleSuccess(String productSKU, PurchasedProduct purchasedProduct);

        /**
         * Will be invoked when an error has
         * been encountered.
         *
         * @param error the error
         */
        public void handleFailure(OndagoError error);
    }


    /**
     * Callback for {@link #buyProduct(IAPProduct, IAPProduct, IAPManager.BuyProductCallback)} ()}
     */
    public interface BuyProductCallback {

        /**
         * Will be invoked when a purchase is in progress.
         */
        public void handleTransactionInProgress();

        /**
         * Will be invoked when a product has been bought.
         *
         * @param buyProduct the Product object
         */
        public void handleSuccess(IAPProduct buyProduct);

        /**
         * Will be invoked when an error has
         * been encountered.
         *
         * @param error the error
         */
        public void handleFailure(OndagoError error);
    }


    /**
     * Callback for {@link #restorePurchases(RestorePurchaseCallback)} ()}
     */
    public interface RestorePurchaseCallback {

        /**
         * Will be invoked when a restore purchase has been
         * successfully executed.
         */
        public void handleSuccess();

        /**
         * Will be invoked when an error has
         * been encountered.
         *
         * @param error the error
         */
        public void handleFailure(OndagoError error);
    }

    /**
     * Callback for {@link #loadIAPProduct(Product, IAPManager.LoadIAPProductCallback)}
     */
    public interface LoadIAPProductCallback {

        /**
         * Will be invoked when the products have been loaded.
         *
         * @param activeProducts the active products
         * @param linkedProducts the linked products
         */
        public void handleSuccess(List<IAPProduct> activeProducts, List<IAPProduct> linkedProducts);

        /**
         * Will be invoked when an error has
         * been encountered.
         *
         * @param error the error
         */
        public void handleFailure(OndagoError error);
    }

    /**
     * Signals that internalAddPurchasedProductListener has finished placing a listener, either
     * under its SKUs or in standby. Both datasource outcomes end by calling handleDone, so code
     * waiting on it is not left hanging.
     */
    private interface DoneCallback {

        public void handleDone();
    }


    /**
     * Each constant carries the identifier used in three places: the key passed to the purchasable
     * datasource, the key under which its purchasables are written to the cache file, and the
     * value returned by toString.
     */
    public static enum Product {
        PRO_FEATURES_SUBSCRIPTION("pro_features_subscription"),
        PRO_S_FEATURES_SUBSCRIPTION("pro_s_features_subscription");

        private String stringValue;

        private Product(String string) {
            stringValue = string;
        }

        /**
         * An overload taking a String, not an override of Object.equals; it is true only when the
         * text matches the identifier exactly, and false for null.
         */
        public boolean equals(String other) {
            return (other != null && other.equals(stringValue));
        }

        public String toString() {
            return stringValue;
        }

        public static Product fromString(String text) {
            if (text != null) {
                if (text.equals(Product.PRO_FEATURES_SUBSCRIPTION.toString())) {
                    return Product.PRO_FEATURES_SUBSCRIPTION;
                } else {
                    throw new IllegalArgumentException("Unsupported product: " + text);
                }
            }
            return null;
        }
    }

    private final IAPSystem iapSystem;
    private final Environment environment;
    private final PurchasableDatasource purchasableDatasource;
    private final AsyncManager asyncManager;
    private final AnalyticsManager analyticsManager;
    private final AuthenticationManager authenticationManager;
    private final FileManager fileManager;
    private final FileLocator fileLocator;

    /**
     * Listeners keyed by the platform store SKU of each active product. A listener added for a
     * product with several active SKUs appears in several lists. Entries are never removed from
     * the map; removePurchasedProductListener only shrinks a list.
     */
    private final Map<String, List<VerifyIfProductPurchasedCallback>> purchasedProductListenersByProductSKU;
    /**
     * Listeners whose product could not yet be resolved to any active SKU, because the datasource
     * failed or returned no active products. notifyPurchasedProductListeners empties this map and
     * tries to register each of them again.
     */
    private final Map<Product, List<VerifyIfProductPurchasedCallback>> standbyProductListenersByProduct;


    //
    // CONSTRUCTOR
    //

    public IAPManager(IAPSystem iapSystem, Environment environment, PurchasableDatasource purchasableDatasource, AsyncManager asyncManager, AnalyticsManager analyticsManager, AuthenticationManager authenticationManager, FileManager fileManager, FileLocator fileLocator) {
        this.iapSystem = iapSystem;
        this.environment = environment;
        this.purchasableDatasource = purchasableDatasource;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;
        this.authenticationManager = authenticationManager;
        this.fileManager = fileManager;
        this.fileLocator = fileLocator;

        purchasedProductListenersByProductSKU = new HashMap<>();
        standbyProductListenersByProduct = new HashMap<>();
    }


    //
    // PUBLIC - isReady
    //

    /**
     * Executes the callback value when the iap system will be in a ready state.
     */
    public void isReady(final ReadyCallback callback) {
        iapSystem.isReady(callback);
    }


    //
    // PUBLIC - loadIAPProduct()
    //

    public void loadIAPProductForMapBundle(final String mapBundleId, final LoadIAPProductCallback callback) {
        // With a null callback nothing is loaded. Unlike loadIAPProduct, this path does not write
        // the purchasables to the cache file.
        if (callback != null) {
            purchasableDatasource.loadPurchasableForMapBundle(mapBundleId, new PurchasableDatasource.LoadPurchasableCallback() {
                @Override
                public void handleSuccess(List<Purchasable> purchasables) {
                    loadIAPProductsFromPurchasables(purchasables, callback);
                }

                @Override
                public void handleError(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        }
    }

    /**
     * Loads from the datasource every time. On success the result is written to the cache file
     * before the store products are fetched, so later SKU lookups for this product can be answered
     * from disk.
     */
    public void loadIAPProduct(final Product product, final LoadIAPProductCallback callback) {
        if (callback != null) {
            purchasableDatasource.loadPurchasable(product.stringValue, new PurchasableDatasource.LoadPurchasableCallback() {
                @Override
                public void handleSuccess(List<Purchasable> purchasables) {
                    // The cache entry for this product is replaced in full by the latest
                    // datasource answer, even when that answer is an empty list.
                    cachePurchasablesForProduct(product, purchasables);

                    if (callback != null) {
                        loadIAPProductsFromPurchasables(purchasables, callback);
                    }
                }

                @Override
                public void handleError(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    /**
     * Callback for the loading of product SKUs.
     */
    public interface LoadIAPProductSKUCallback {

        /**
         * Will be invoked when the product has been loaded.
         *
         * @param skus the list of SKUs
         */
        public void handleSuccess(List<String> skus);

        /**
         * Will be invoked when an error has
         * been encountered.
         */
        public void handleFailure(OndagoError error);
    }

    /**
     * Resolves a map bundle to the flat SKU list built by loadIAPProductSKUs(List), with no cache
     * and no fallback; datasource errors go straight to the callback.
     */
    private void loadIAPProductSKUsForMapBundle(final String mapBundleId, final LoadIAPProductSKUCallback callback) {

        if (callback != null) {
            purchasableDatasource.loadPurchasableForMapBundle(mapBundleId, new PurchasableDatasource.LoadPurchasableCallback() {

                @Override
                public void handleSuccess(List<Purchasable> purchasables) {
                    List<String> skus = loadIAPProductSKUs(purchasables);
                    callback.handleSuccess(skus);
                }

                @Override
                public void handleError(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        }
    }

    /**
     * Cache first, then network. When the cached purchasables produce at least one SKU, the
     * callback gets them synchronously and the datasource is never called. Otherwise the
     * datasource is asked, and its answer is not written back to the cache by this method.
     */
    private void loadIAPProductSKUs(final Product product, final LoadIAPProductSKUCallback callback) {
        if (callback != null) {

            List<String> skus = null;
            List<Purchasable> purchasables = getPurchasableForProductFromCache(product);
            if (purchasables != null && !purchasables.isEmpty()) {
                skus = loadIAPProductSKUs(purchasables);
            }


            // Attempt to load the skus from the cache
            if (skus != null && !skus.isEmpty()) {
                callback.handleSuccess(skus);
            } else {
                // Otherwise, attempt to load it from the server
                purchasableDatasource.loadPurchasable(product.stringValue, new PurchasableDatasource.LoadPurchasableCallback() {
                    @Override
                    public void handleSuccess(List<Purchasable> purchasables) {
                        if (callback != null) {
                            List<String> skus = loadIAPProductSKUs(purchasables);
                            callback.handleSuccess(skus);
                        }
                    }

                    @Override
                    public void handleError(OndagoError error) {

                        // The cache is read again on error because it may have been filled since
                        // the first check, for example by loadIAPProduct. An empty or missing
                        // entry turns the datasource error into a failure.
                        List<Purchasable> purchasables = getPurchasableForProductFromCache(product);
                        if (purchasables != null && !purchasables.isEmpty()) {
                            if (callback != null) {
                                List<String> skus = loadIAPProductSKUs(purchasables);
                                callback.handleSuccess(skus);
                            }
                        } else {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Builds one list holding, per purchasable, the active global entries, then the linked global
     * entries, then the active and linked store ids. Duplicates are kept. Example on Android: one
     * purchasable with global ["g1"] and one active product gives ["g1", its Google Play id].
     */
    private List<String> loadIAPProductSKUs(List<Purchasable> purchasables) {
        // Retrieve skus for active and linked products
        List<String> skus = new ArrayList<>();
        for (Purchasable purchasable : purchasables) {
            if (purchasable.getActiveGlobalProducts() != null) {
                skus.addAll(purchasable.getActiveGlobalProducts());
            }
            if (purchasable.getLinkedGlobalProducts() != null) {
                skus.addAll(purchasable.getLinkedGlobalProducts());
            }
            if (purchasable.getActiveProducts() != null) {
                for (PurchasableProduct purchasableProduct : purchasable.getActiveProducts()) {
                    // Store ids are added only for IOS and ANDROID; on any other operating system
                    // only the global entries end up in the list.
                    if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        skus.add(purchasableProduct.getIosAppStoreId());
                    } else if (environment.operatingSystem() == Environment.OperatingSystem.ANDROID) {
                        skus.add(purchasableProduct.getGooglePlayStoreId());
                    }
                }
            }
            if (purchasable.getLinkedProducts() != null) {
                for (PurchasableProduct purchasableProduct : purchasable.getLinkedProducts()) {
                    if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        skus.add(purchasableProduct.getIosAppStoreId());
                    } else if (environment.operatingSystem() == Environment.OperatingSystem.ANDROID) {
                        skus.add(purchasableProduct.getGooglePlayStoreId());
                    }
                }
            }
        }
        return skus;
    }

    /**
     * A null list is reported as success with two null lists, not as a failure. A non-null list
     * always reaches handleSuccess, possibly with empty lists.
     */
    private void loadIAPProductsFromPurchasables(List<Purchasable> purchasables, final LoadIAPProductCallback callback) {

        if (purchasables != null) {

            // Retrieve skus for active and linked products
            final ArrayList<String> activeProductsSKU = extractActiveProductSKU(purchasables);
            final ArrayList<String> linkedProductSKU = extractLinkedProductSKU(purchasables);
            final List<IAPProduct> activeProducts = new ArrayList<>();
            final List<IAPProduct> linkedProducts = new ArrayList<>();

            // Execute async for active and linked products
            asyncManager.executeInParallel(new AsyncManager.BatchCallback() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute() {

                    // The result is posted to the main thread because the store callbacks inside
                    // the tasks may complete elsewhere.
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.handleSuccess(activeProducts, linkedProducts);
                            }
                        }
                    });
                }
            }, new LoadIAPProductTask(activeProductsSKU, purchasables, true, activeProducts), new LoadIAPProductTask(linkedProductSKU, purchasables, false, linkedProducts));

        } else {
            // No purchasables
            if (callback != null) {
                // A null callback is tolerated here because loadIAPProduct re-checks it, though
                // both public entry points already skip the work when it is null.
                callback.handleSuccess(null, null);
            }
        }
    }


    //
    // PUBLIC - verifyProductIsPurchased()
    //

    /**
     * Verifies if the product is purchased
     *
     * @param mapBundleId the map bundle id
     * @param callback    will be executed when verification is done
     */
    public void verifyIfProductIsPurchasedForMapBundle(final String mapBundleId, final VerifyIfProductPurchasedCallback callback) {
        // Same two-step path as the Product overload: purchasables become SKUs, then the store is
        // asked. A null callback skips everything, so no listener is notified.
        if (callback != null) {
            loadIAPProductSKUsForMapBundle(mapBundleId, new LoadIAPProductSKUCallback() {
                @Override
                public void handleSuccess(List<String> skus) {
                    verifyIfAtLeastOneProductIsPurchased(skus, callback);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    /**
     * Verifies if the product is purchased
     *
     * @param product  the product enum
     * @param callback will be executed when verification is done
     */
    public void verifyIfProductIsPurchased(Product product, final VerifyIfProductPurchasedCallback callback) {
        // Unlike the map bundle variant, this one runs even with a null callback.
        // addPurchasedProductListener and restore rely on that to trigger listener notification
        // without a caller result.
        loadIAPProductSKUs(product, new LoadIAPProductSKUCallback() {
            @Override
            public void handleSuccess(List<String> skus) {
                verifyIfAtLeastOneProductIsPurchased(skus, callback);
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Verifies if the product is purchased
     *
     * @param product  the product
     * @param callback will be executed when verification is done
     */
    public void verifyIfProductIsPurchased(IAPProduct product, VerifyIfProductPurchasedCallback callback) {
        // Checks a single SKU, the store product id of the given product, through the same path
        // including the free pass lookup.
        verifyIfAtLeastOneProductIsPurchased(ArrayUtils.newList(new String[]{product.getProductId()}), callback);
    }

    /**
     * Verifies if at least one product is purchased
     *
     * @param skus     the sku list
     * @param callback will be executed when verification is done
     */
    public void verifyIfAtLeastOneProductIsPurchased(final List<String> skus, final VerifyIfProductPurchasedCallback callback) {
        // Asks the store once. A direct match is reported immediately; otherwise free passes for
        // the signed-in user are tried, and last a second store query via
        // internalVerifyIfAtLeastOneProductIsPurchased, which notifies listeners SKU by SKU.
        if (skus != null && skus.size() > 0) {
            iapSystem.verifyIfProductIsPurchased(skus, new IAPSystem.VerifyIfProductPurchasedCallback() {
                @Override
                public void handleSuccess(List<PurchasedProduct> purchasedProducts) {

                    // Picks the first returned purchase, in the store's order, whose SKU is among
                    // the requested ones. Null entries are skipped.
                    PurchasedProduct selectedPurchasedProduct = null;
                    if (purchasedProducts != null) {
                        for (PurchasedProduct purchasedProduct : purchasedProducts) {
                            if (purchasedProduct != null && skus.contains(purchasedProduct.getSku())) {
                                selectedPurchasedProduct = purchasedProduct;
                                break;
                            }
                        }
                    }


                    // Without a signed-in user there is no UID to query free passes for, so the
                    // code goes straight to the second store query.
                    if (selectedPurchasedProduct == null) {
                        // Try to retrieve by looking for free pass datas
                        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                        if (authenticatedUser != null) {

                            purchasableDatasource.loadPurchasableFreePassForUser(authenticatedUser.getUID(), new PurchasableDatasource.LoadFreePassCallback() {
                                @Override
                                public void handleSuccess(List<String> freePassThreadPosts) {

                                    boolean found = false;
                                    // Stops at the first free pass entry that is one of the
                                    // requested SKUs. The callback receives that entry as both the
                                    // SKU and the purchase.
                                    for (final String freePassThreadPost : freePassThreadPosts) {
                                        if (containsSKU(freePassThreadPost, skus)) {

                                            found = true;

                                            if (callback != null) {
                                                asyncManager.executeOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Free pass purchases have no real purchase time, so
                                                        // -1 is used as the purchase date; the two-argument
                                                        // constructor marks them PURCHASED.
                                                        callback.handleSuccess(freePassThreadPost, new PurchasedProduct(freePassThreadPost, -1));
                                                    }
                                                });
                                            }
                                            break;
                                        }
                                    }

                                    // All listeners registered for any free pass SKU are notified,
                                    // not only those for the requested SKUs. Example: requested
                                    // ["a"], passes ["a","b"] means listeners of both a and b are
                                    // told they are purchased.
                                    for (String sku : freePassThreadPosts) {
                                        notifyPurchasedProductListeners(sku, new PurchasedProduct(sku, -1));
                                    }

                                    // When no free pass matched, the callback is answered by the
                                    // second store query instead.
                                    if (!found) {
                                        // Otherwise, ask the IAP system.
                                        internalVerifyIfAtLeastOneProductIsPurchased(skus, callback);
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    // Otherwise, ask the IAP system.
                                    internalVerifyIfAtLeastOneProductIsPurchased(skus, callback);
                                }
                            });
                        } else {
                            // Otherwise, ask the IAP system.
                            internalVerifyIfAtLeastOneProductIsPurchased(skus, callback);
                        }
                    } else {
                        // On a direct match the listeners run before the callback, and neither is
                        // posted to the main thread here.
                        notifyPurchasedProductListeners(selectedPurchasedProduct.sku, selectedPurchasedProduct);
                        if (callback != null) {
                            callback.handleSuccess(selectedPurchasedProduct.sku, selectedPurchasedProduct);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        } else {
            // No skus to verify
            internalVerifyIfAtLeastOneProductIsPurchased(skus, callback);
        }
    }


    /**
     * Asks the store again and, unlike the public method, walks the requested SKUs rather than the
     * returned purchases. That way every requested SKU's listeners are notified, with null when
     * that SKU was not purchased.
     */
    private void internalVerifyIfAtLeastOneProductIsPurchased(final List<String> skus, final VerifyIfProductPurchasedCallback callback) {
        if (skus != null && skus.size() > 0) {
            iapSystem.verifyIfProductIsPurchased(skus, new IAPSystem.VerifyIfProductPurchasedCallback() {
                @Override
                public void handleSuccess(List<PurchasedProduct> purchasedProducts) {

                    PurchasedProduct firstSelectedPurchasedProduct = null;
                    // Example: skus ["a","b"] and purchases [b] means the listeners of a get (a,
                    // null), the listeners of b get (b, purchase b), and the callback gets b. When
                    // nothing matches, the callback gets (null, null).
                    for (String sku : skus) {
                        PurchasedProduct selectedPurchasedProduct = null;
                        for (PurchasedProduct purchasedProduct : purchasedProducts) {
                            if (ObjectUtils.areValuesEqual(purchasedProduct.getSku(), sku)) {
                                selectedPurchasedProduct = purchasedProduct;
                                if (firstSelectedPurchasedProduct == null) {
                                    firstSelectedPurchasedProduct = purchasedProduct;
                                }
                                break;
                            }
                        }

                        notifyPurchasedProductListeners(sku, selectedPurchasedProduct);
                    }

                    if (callback != null) {
                        if (firstSelectedPurchasedProduct != null) {
                            callback.handleSuccess(firstSelectedPurchasedProduct.sku, firstSelectedPurchasedProduct);
                        } else {
                            callback.handleSuccess(null, null);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        // The error is logged only when a callback exists, so verifications
                        // started with a null callback fail silently.
                        analyticsManager.logInternalError("inAppPurchase", error);
                        callback.handleFailure(error);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.handleSuccess(null, null);
            }
        }
    }


    //
    // PUBLIC - buyProduct
    //

    public void buyProduct(final IAPProduct firstChoiceProduct, final IAPProduct fallbackProduct, final BuyProductCallback callback) {

        // Without a callback the purchase is never started. The store may fall back to the second
        // product; whichever product it reports as bought is the one used for listeners and
        // analytics.
        if (callback != null) {
            iapSystem.buyProduct(firstChoiceProduct, fallbackProduct, new IAPSystem.BuyProductCallback() {
                @Override
                public void handleTransactionInProgress() {
                    if (callback != null) {
                        callback.handleTransactionInProgress();
                    }
                }

                @Override
                public void handleSuccess(final IAPProduct purchasedProduct) {

                    // Process the callbacks on the main thread
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            // execute given callback
                            callback.handleSuccess(purchasedProduct);
                            // The caller's callback runs before the listeners. Listeners are
                            // notified under the bought product's id, with the current time in
                            // milliseconds as the purchase date.
                            if (purchasedProduct != null) {

                                notifyPurchasedProductListeners(purchasedProduct.getProductId(), new PurchasedProduct(purchasedProduct.getProductId(), new Date().getTime()));
                                analyticsManager.logInAppPurchase("buyProduct", purchasedProduct.getProductId());
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(final OndagoError error) {

                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            analyticsManager.logInternalError("inAppPurchase", error);
                            callback.handleFailure(error);
                        }
                    });
                }
            });
        }
    }


    //
    // PUBLIC - restorePurchases
    //

    public void restorePurchases(final RestorePurchaseCallback callback) {
        // Without a callback nothing is restored. A store success does not say which products came
        // back, so success is followed by a new verification of every SKU that has a listener
        // list.
        if (callback != null) {
            iapSystem.restorePurchases(new IAPSystem.RestorePurchaseCallback() {
                @Override
                public void handleSuccess() {
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            // execute given callback
                            if (callback != null) {
                                callback.handleSuccess();
                            }

                            // Verify the products for which listeners are registered.
                            List<String> skus = new ArrayList<>(purchasedProductListenersByProductSKU.keySet());
                            // The verification runs with a null callback. Its only effect is to
                            // notify the registered listeners, including with null for SKUs still
                            // not purchased.
                            if (skus.size() > 0) {
                                verifyIfAtLeastOneProductIsPurchased(skus, null);
                            }

                            // assume a product could be restored without a problem since we would not know.
                            analyticsManager.logInAppPurchase("restorePurchases", null);
                        }
                    });
                }

                @Override
                public void handleFailure(final OndagoError error) {

                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            if (callback != null) {
                                // As in verification, the error is logged only when a callback is
                                // present.
                                analyticsManager.logInternalError("inAppPurchase", error);
                                callback.handleFailure(error);
                            }
                        }
                    });
                }
            });

        }
    }


    //
    // PUBLIC - canMakePayment
    //

    public boolean canMakePayment() {
        return iapSystem.canMakePayment();
    }


    //
    // PUBLIC - Flags
    //

    public boolean isAnyCallbackRegisteredForProduct() {
        // True when some SKU has at least one listener. Lists emptied by
        // removePurchasedProductListener stay in the map but are ignored here.
        if (purchasedProductListenersByProductSKU.size() > 0) {
            for (String productSKU : purchasedProductListenersByProductSKU.keySet()) {
                List<VerifyIfProductPurchasedCallback> callbacks = purchasedProductListenersByProductSKU.get(productSKU);
                if (callbacks != null && callbacks.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAnyCallbackInStandbyForProduct() {
        // True when some product still has listeners waiting for their SKUs;
        // notifyPurchasedProductListeners uses this to decide whether a transfer is needed.
        if (standbyProductListenersByProduct.size() > 0) {
            for (Product product : standbyProductListenersByProduct.keySet()) {
                List<VerifyIfProductPurchasedCallback> callbacks = standbyProductListenersByProduct.get(product);
                if (callbacks != null && callbacks.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    //
    // PUBLIC - Listener
    //

    /**
     * Registers a listener that will be notified when a product is purchased,
     * then verifies if the product is already purchased.
     *
     * @param product  the product
     * @param listener the listener
     */
    public void addPurchasedProductListener(final Product product, final VerifyIfProductPurchasedCallback listener) {
        // Two requests run without waiting for each other. The immediate verification answers the
        // listener directly. Once registration is done, a second verification with no callback
        // notifies the registered listeners, so the same listener may hear the result more than
        // once.
        if (product != null && listener != null) {

            internalAddPurchasedProductListener(product, listener, new DoneCallback() {
                @Override
                public void handleDone() {
                    verifyIfProductIsPurchased(product, null);
                }
            });
            verifyIfProductIsPurchased(product, listener);
        }
    }

    private void internalAddPurchasedProductListener(final Product product, final VerifyIfProductPurchasedCallback listener, final DoneCallback doneCallback) {

        if (product == null || listener == null) {
            doneCallback.handleDone();
        }

        // Always asks the datasource rather than the cache. The outcome decides where the listener
        // is kept: under SKUs on success with active products, otherwise in standby.
        purchasableDatasource.loadPurchasable(product.stringValue, new PurchasableDatasource.LoadPurchasableCallback() {
            @Override
            public void handleSuccess(List<Purchasable> purchasable) {

                if (purchasable != null) {
                    List<String> activeProductSKUs = extractActiveProductSKU(purchasable);
                    if (activeProductSKUs != null && activeProductSKUs.size() > 0) {
                        boolean wasRegistered = false;
                        // The listener is added under every active SKU and the list is not checked
                        // for duplicates, so adding the same listener twice gives two
                        // notifications per SKU.
                        for (String sku : activeProductSKUs) {
                            List<VerifyIfProductPurchasedCallback> productSKUListeners = purchasedProductListenersByProductSKU.get(sku);
                            if (productSKUListeners == null) {
                                productSKUListeners = new ArrayList<>();
                                purchasedProductListenersByProductSKU.put(sku, productSKUListeners);
                            }
                            productSKUListeners.add(listener);
                            wasRegistered = true;
                        }

                        if (wasRegistered) {
                            doneCallback.handleDone();
                            return;
                        }
                    }
                }

                // Reached when the datasource returned null or no active products. Linked products
                // are not used for registration.
                List<VerifyIfProductPurchasedCallback> productListener = standbyProductListenersByProduct.get(product);
                if (productListener == null) {
                    productListener = new ArrayList<>();
                    standbyProductListenersByProduct.put(product, productListener);
                }
                productListener.add(listener);
                doneCallback.handleDone();
            }

            @Override
            public void handleError(OndagoError error) {
                // On datasource failure the listener still goes to standby, so a later
                // notification can retry the registration.
                List<VerifyIfProductPurchasedCallback> productListener = standbyProductListenersByProduct.get(product);
                if (productListener == null) {
                    productListener = new ArrayList<>();
                    standbyProductListenersByProduct.put(product, productListener);
                }
                productListener.add(listener);
                analyticsManager.logInternalError("inAppPurchase", error);
                doneCallback.handleDone();
            }
        });
    }

    public void removePurchasedProductListener(Product product, final VerifyIfProductPurchasedCallback listener) {
        if (product != null && listener != null) {

            // Resolves the product through loadIAPProduct, which also refreshes the cache file and
            // loads the store products.
            loadIAPProduct(product, new LoadIAPProductCallback() {
                @Override
                public void handleSuccess(List<IAPProduct> activeIAPProducts, List<IAPProduct> linkedIAPProducts) {

                    // Only one SKU is used: the first active product's id, or the first linked one
                    // when there is no active product. The listener is removed from that SKU's
                    // list only.
                    IAPProduct iapProduct = null;
                    if (activeIAPProducts != null && activeIAPProducts.size() > 0) {
                        iapProduct = activeIAPProducts.get(0);

                    } else if (linkedIAPProducts != null && linkedIAPProducts.size() > 0) {

                        iapProduct = linkedIAPProducts.get(0);
                    }

                    if (iapProduct != null) {
                        List<VerifyIfProductPurchasedCallback> productSKUListeners = purchasedProductListenersByProductSKU.get(iapProduct.getProductId());
                        if (productSKUListeners != null) {
                            productSKUListeners.remove(listener);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {

                    analyticsManager.logInternalError("inAppPurchase", error);
                    // Failure to resolve the product is reported to the listener being removed,
                    // through its failure method.
                    listener.handleFailure(error);
                }
            });
        }
    }


    //
    // PRIVATE
    //

    private ArrayList<String> extractActiveProductSKU(final List<Purchasable> purchasables) {
        // Collects the store ids of active products only. Unlike loadIAPProductSKUs(List), every
        // non-iOS system uses the Google Play id and global entries are left out. This list
        // decides which SKUs listeners are registered under.
        final ArrayList<String> activeProductsSKU = new ArrayList<String>();
        for (Purchasable purchasable : purchasables) {
            if (purchasable.getActiveProducts() != null) {
                for (PurchasableProduct purchasableProduct : purchasable.getActiveProducts()) {
                    if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        activeProductsSKU.add(purchasableProduct.getIosAppStoreId());

                    } else {
                        activeProductsSKU.add(purchasableProduct.getGooglePlayStoreId());
                    }
                }
            }
        }
        return activeProductsSKU;
    }

    private ArrayList<String> extractLinkedProductSKU(final List<Purchasable> purchasables) {
        // Same as the active extractor, but for linked products. It feeds the linked half of
        // loadIAPProductsFromPurchasables.
        final ArrayList<String> linkedProductSKU = new ArrayList<String>();
        for (Purchasable purchasable : purchasables) {
            if (purchasable.getLinkedProducts() != null) {
                for (PurchasableProduct purchasableProduct : purchasable.getLinkedProducts()) {
                    if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        linkedProductSKU.add(purchasableProduct.getIosAppStoreId());

                    } else {
                        linkedProductSKU.add(purchasableProduct.getGooglePlayStoreId());
                    }
                }
            }
        }
        return linkedProductSKU;
    }


    /**
     * One unit of the parallel batch. It loads one SKU list from the store and appends the results
     * to a list owned by the caller; the batch treats it as finished when terminate is called.
     */
    private class LoadIAPProductTask extends AsyncManagerSyncTask {

        private final List<String> productsSKU;
        private final List<Purchasable> purchasables;
        private final boolean areProductsActive;
        private final List<IAPProduct> resultList;

        public LoadIAPProductTask(final List<String> productsSKU, final List<Purchasable> purchasables, final boolean areProductsActive, final List<IAPProduct> resultList) {
            this.productsSKU = productsSKU;
            this.purchasables = purchasables;
            this.areProductsActive = areProductsActive;
            this.resultList = resultList;
        }


        @Override
        protected void doExecute() {

            // terminate is reached on success, on failure and on an empty list. A failed load
            // leaves the result list empty but still lets the batch finish and report success.
            if (productsSKU != null && !productsSKU.isEmpty()) {
                // Load products
                iapSystem.loadIAPProduct(productsSKU, new IAPSystem.LoadIAPProductCallback() {
                    @Override
                    public void handleSuccess(List<IAPProduct> iapProducts) {

                        // Each loaded product is marked active or linked according to the list it
                        // came from, and is linked back to its purchasable product by matching
                        // store ids.
                        for (IAPProduct iapProduct : iapProducts) {
                            iapProduct.setActive(areProductsActive);
                            iapProduct.setProduct(findProductForSKU(iapProduct.getProductId()));
                            resultList.add(iapProduct);
                        }

                        for(String productSKU : productsSKU) {
                            analyticsManager.logInAppPurchase("loadIAPProduct", productSKU);
                        }

                        terminate();
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        analyticsManager.logInternalError("inAppPurchase", error);
                        terminate();
                    }
                });
            } else {
                terminate();
            }
        }

        private PurchasableProduct findProductForSKU(String sku) {
            // For this literal SKU, the first active product of the first purchasable is returned
            // instead of searching by store id.
            if ("android.test.purchased".equals(sku)) {
                if (purchasables.size() > 0 && purchasables.get(0).getActiveProducts().size() > 0) {
                    return purchasables.get(0).getActiveProducts().get(0);
                }
            } else {
                // Searches purchasables in order, active before linked within each one, and
                // returns the first product whose store id for this system equals the SKU; null
                // when none does.
                if (purchasables != null) {
                    for (Purchasable purchasable : purchasables) {
                        if (purchasable.getActiveProducts() != null) {
                            for (PurchasableProduct p : purchasable.getActiveProducts()) {
                                if (ObjectUtils.areValuesEqual(sku, getSKU(p))) {
                                    return p;
                                }
                            }
                        }
                        if (purchasable.getLinkedProducts() != null) {
                            for (PurchasableProduct p : purchasable.getLinkedProducts()) {
                                if (ObjectUtils.areValuesEqual(sku, getSKU(p))) {
                                    return p;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        private String getSKU(PurchasableProduct purchasableProduct) {
            // Same system rule as the extractors: iOS uses the App Store id, anything else the
            // Google Play id.
            String sku = null;
            if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                sku = purchasableProduct.getIosAppStoreId();
            } else {
                sku = purchasableProduct.getGooglePlayStoreId();
            }
            return sku;
        }
    }

    private boolean containsSKU(String sku, List<String> skusUsedForVerification) {
        // Linear scan with ObjectUtils.areValuesEqual, the same comparison used when matching
        // store purchases to SKUs.
        boolean contains = false;
        for(String s : skusUsedForVerification) {
            if(ObjectUtils.areValuesEqual(sku, s)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Order matters here. Standby listeners are re-registered first, each behind a promise; only
     * after all of them resolve are the listeners for productSKU called. A standby listener that
     * now resolves to this SKU is therefore notified in the same pass.
     */
    private void notifyPurchasedProductListeners(final String productSKU, final PurchasedProduct purchasedProduct) {

        // Make sure every standby listener is transferred
        List<Promise<Void>> promises = new ArrayList<>();

        // Check if some standby callbacks need to be registered
        if (isAnyCallbackInStandbyForProduct()) {
            // The map is copied and then cleared before any re-registration. Listeners that still
            // cannot be resolved are put back into the now empty map by
            // internalAddPurchasedProductListener, instead of into the copy being drained.
            final Map<Product, List<VerifyIfProductPurchasedCallback>> productsListeners = new HashMap<>(standbyProductListenersByProduct);

            standbyProductListenersByProduct.clear();
            // Drains the copy one product at a time by removing the current key, so the loop ends
            // once every product has been taken.
            while (!productsListeners.isEmpty()) {
                final Product product = productsListeners.keySet().iterator().next();
                List<VerifyIfProductPurchasedCallback> listeners = productsListeners.remove(product);
                if (product != null && listeners != null && listeners.size() > 0) {

                    for (final VerifyIfProductPurchasedCallback listener : listeners) {

                        // Each listener gets its own promise, which resolves from the DoneCallback
                        // whether it lands under SKUs or back in standby.
                        Promise<Void> promise = new Promise<>(new Promise.PromiseRunnable<Void>() {
                            @Override
                            public void run(final Promise.PromiseCallback<Void> promiseCallback) {

                                internalAddPurchasedProductListener(product, listener, new DoneCallback() {
                                    @Override
                                    public void handleDone() {
                                        promiseCallback.resolve(null);
                                    }
                                });
                            }
                        });

                        promises.add(promise);
                    }
                }
            }
        }

        // Make sure all standby callbacks have been read before executing
        Promise.all(promises).then(new Promise.PromiseThenBlock<List<Void>>() {
            @Override
            public void run(List<Void> result) {

                // Listeners are looked up only after the transfers, and get the purchase object as
                // given, which may be null when the SKU was not purchased.
                List<VerifyIfProductPurchasedCallback> listeners = purchasedProductListenersByProductSKU.get(productSKU);
                if (listeners != null) {
                    for (VerifyIfProductPurchasedCallback listener : listeners) {
                        listener.handleSuccess(productSKU, purchasedProduct);
                    }
                }
            }
        });
    }

    /**
     * Read, modify, write: the whole JSON map is loaded, only this product's key is replaced, and
     * the map is saved back. Entries for other products survive. A missing or unreadable file
     * starts a new empty map.
     */
    private void cachePurchasablesForProduct(Product product, List<Purchasable> purchasables) {

        JSONMap cache = null;
        if (fileManager.isFileExists(fileLocator.iapManagerPurchasableCacheFile())) {
            cache = fileManager.loadJSONMapFile(fileLocator.iapManagerPurchasableCacheFile());
        }

        if (cache == null) {
            cache = new SimpleJSONMap();
        }

        JSONList purchasablesJSON = new PurchasableConverter().convert(purchasables);
        // The key is the product identifier, the same one getPurchasableForProductFromCache reads
        // back.
        cache.put(product.stringValue, purchasablesJSON);
        fileManager.saveJSONFile(fileLocator.iapManagerPurchasableCacheFile(), cache);
    }

    private List<Purchasable> getPurchasableForProductFromCache(Product product) {
        // Returns null when the file is missing, cannot be read, or has no entry for the product;
        // callers treat null and empty alike and fall back to the datasource.
        IAPDebugger.logIAPManagerGetPurchasableForProductFromCache(product);

        List<Purchasable> purchasables = null;
        if (fileManager.isFileExists(fileLocator.iapManagerPurchasableCacheFile())) {
            IAPDebugger.logIAPManagerGetPurchasableForProductFromCacheFileExist();

            JSONMap cache = fileManager.loadJSONMapFile(fileLocator.iapManagerPurchasableCacheFile());
            if (cache != null) {
                // Load cache
                JSONList purchasablesJSON = cache.getList(product.stringValue);
                // A missing key yields null rather than an empty list.
                if (purchasablesJSON != null) {
                    purchasables = new PurchasableConverter().convert(purchasablesJSON);
                }
            }
        }
        return purchasables;
    }

    /**
     * The purchase record handed to callbacks and listeners: the SKU, a purchase date in
     * milliseconds, or -1 for free passes, and a state.
     */
    public static class PurchasedProduct {
        private final String sku;
        private final long purchasedDate;
        private final PurchasedProductState state;

        /**
         * Defaults the state to PURCHASED; used for free passes and for products just bought.
         */
        public PurchasedProduct(String sku, long purchasedDate) {

            this.sku = sku;
            this.purchasedDate = purchasedDate;
            this.state = PurchasedProductState.PURCHASED;
        }

        public PurchasedProduct(String sku, long purchasedDate, PurchasedProductState state) {

            this.sku = sku;
            this.purchasedDate = purchasedDate;
            this.state = state;
        }

        public String getSku() {
            return sku;
        }

        public long getPurchasedDate() {
            return purchasedDate;
        }

        public PurchasedProductState getState() {
            return state;
        }

        /**
         * Only PURCHASED counts as valid, so a PENDING purchase is reported but not treated as
         * owned.
         */
        public boolean isValid() {
            return state.equals(PurchasedProductState.PURCHASED);
        }

        /**
         * PENDING can only be set through the three-argument constructor; the rest of this class
         * creates PURCHASED records.
         */
        public enum PurchasedProductState {
            PURCHASED,
            PENDING,
        }
    }
}
