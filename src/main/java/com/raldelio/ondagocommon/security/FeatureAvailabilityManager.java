package com.raldelio.ondagocommon.security;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.PurchasableDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.model.iap.Purchasable;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;
import com.raldelio.ondagocommon.model.security.FeaturesAvailability;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.tool.IAPDebugger;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureAvailabilityManager {

    //********************************************************************************************//
    //region Inner classes

    /** callback to be notified when features availability changed */
    public interface FeaturesAvailabilityListener {

        /** notify that features availability have changed */
        void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability featuresAvailabilities);
    }

    /** callback called to notify something is done */
    public interface DoneCallback {

        /** notify something is done */
        void handleDone();
    }

    //endregion

    //********************************************************************************************//
    //region Constants

    public static final String DEFAULT_FEATURES_AVAILABILITY = "default";

    /**
     * Total attempts per lookup, counting the first one.
     */
    private static final int LOAD_PURCHASABLES_MAX_RETRIES = 5;

    //endregion

    //********************************************************************************************//
    //region Properties

    /** features availabilities can be defined for each product */
    private Map<String, FeaturesAvailability> featuresAvailabilities;
    private final IAPManager iapManager;
    private final NetworkManager networkManager;
    private final PurchasableDatasource purchasableDatasource;
    private final Environment environment;
    /**
     * Read once at construction; later configuration changes are ignored.
     */
    private final boolean proFeaturesInAppPurchaseActivated;
    /** effective features availability currently loaded */
    private EffectiveFeaturesAvailability effectiveFeaturesAvailability;
    /** network quality loaded */
    private NetworkManager.NetworkConnectionQuality networkQuality;
    private IAPManager.Product purchasedProduct;
    private Map<IAPManager.Product, List<String>> availableProductSKUs;
    /**
     * Order is rank, lowest first; productHierarchy and the downgrade check both rely on it.
     */
    private IAPManager.Product[] AVAILABLE_PRODUCT_HIERARCHY = { IAPManager.Product.PRO_FEATURES_SUBSCRIPTION, IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION };

    /** list of features availables listeners */
    private List<FeaturesAvailabilityListener> listeners = new ArrayList<>();

    /** listen to the network manager */
    private final NetworkManager.NetworkQualityCallback networkQualityCallback = new NetworkManager.NetworkQualityCallback() {

        @Override
        public void handleSuccess(NetworkManager.NetworkConnectionQuality networkQuality) {
            FeatureAvailabilityManager.this.networkQuality = networkQuality;

            IAPDebugger.logFeatureAvailabilityManagerNetworkListenerCalled(networkQuality, null);

            updateEffectiveFeaturesAvailability();
        }

        @Override
        public void handleFailure(OndagoError error) {
            // consider network quality as unknown on error
            FeatureAvailabilityManager.this.networkQuality = NetworkManager.NetworkConnectionQuality.UNKNOWN;

            IAPDebugger.logFeatureAvailabilityManagerNetworkListenerCalled(null, error);

            updateEffectiveFeaturesAvailability();
        }
    };

    /** products having a features availability in the configuration, ordered by priority */
    private final List<IAPManager.Product> productHierarchy = new ArrayList<>();

    /** callback called for each product */
    private final IAPManager.VerifyIfProductPurchasedCallback productPurchasedCallback = new IAPManager.VerifyIfProductPurchasedCallback() {
        @Override
        public void handleSuccess(String productSKU, final IAPManager.PurchasedProduct purchasedProductInfo) {

            IAPDebugger.logFeatureAvailabilityManagerProductPurchasedCallbackCalled(productSKU, purchasedProductInfo);

            final IAPManager.Product product = findProductBySKU(productSKU);

            if (product != null && purchasedProductInfo != null) {

                IAPDebugger.logFeatureAvailabilityManagerProductPurchasedCallbackProductFound(productSKU, product);

                // if different from current purchased product, several verification are needed
                // if a product change is detected
                if (FeatureAvailabilityManager.this.purchasedProduct != null) {

                    // Arrays.binarySearch compares enum constants by declaration order, so these
                    // indices only mean rank if AVAILABLE_PRODUCT_HIERARCHY stays sorted in that
                    // order; a higher index means a higher-ranked product.
                    int newProductIndex = Arrays.binarySearch(AVAILABLE_PRODUCT_HIERARCHY, product);
                    int currentProductIndex = Arrays.binarySearch(AVAILABLE_PRODUCT_HIERARCHY, FeatureAvailabilityManager.this.purchasedProduct);

                    // The reported product ranks below the one held now, so the current product is
                    // checked first, and the switch happens only if it is no longer valid; a
                    // failed check also switches down.
                    if (currentProductIndex > newProductIndex) {
                        // in this case a downgrade is detected
                        iapManager.verifyIfProductIsPurchased(FeatureAvailabilityManager.this.purchasedProduct, new IAPManager.VerifyIfProductPurchasedCallback() {
                            @Override
                            public void handleSuccess(String productSKU, IAPManager.PurchasedProduct currentProductInfo) {
                                if (currentProductInfo == null || !currentProductInfo.isValid()) {
                                    // this is a downgrade
                                    updatePurchasedProduct(product, true);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // in doubt, possibility of a downgrade
                                updatePurchasedProduct(product, true);
                            }
                        });
                    } else {
                        // Same rank or higher: adopt the product if its purchase is valid,
                        // otherwise keep the current one unless it is this same product.
                        updatePurchasedProduct(product, purchasedProductInfo.isValid());
                    }
                } else {
                    updatePurchasedProduct(product, purchasedProductInfo.isValid());
                }

            } else if (product != null) {
                IAPDebugger.logFeatureAvailabilityManagerProductPurchasedCallbackProductFound(productSKU, product);

                // in case purchased product info is not provided, no purchase is found
                updatePurchasedProduct(product, false);
            } else {
                IAPDebugger.logFeatureAvailabilityManagerProductPurchasedCallbackProductNotFound(productSKU, null);

                // in case product is not found no update can be made
            }
        }

        @Override
        public void handleFailure(OndagoError error) {
            IAPDebugger.logFeatureAvailabilityManagerProductPurchasedCallbackProductNotFound(null, error);

            // in case there is an error, recompute with the current purchased product
            updateEffectiveFeaturesAvailability();
        }
    };
    /**
     * Reset when the first listener is added.
     */
    private int loadPurchasablesRetryCount = 0;


    //endregion

    //********************************************************************************************//
    //region Constructor

    /** create a new FeatureAvailabilityManager */
    public FeatureAvailabilityManager(IAPManager iapManager, NetworkManager networkManager, ApplicationConfiguration applicationConfiguration, PurchasableDatasource purchasableDatasource, Environment environment) {
        this.iapManager = iapManager;
        this.networkManager = networkManager;
        this.purchasableDatasource = purchasableDatasource;
        this.environment = environment;

        this.proFeaturesInAppPurchaseActivated = applicationConfiguration.isProFeaturesInAppPurchaseActivated();

        availableProductSKUs = new HashMap<>();
        purchasedProduct = null;

        featuresAvailabilities = applicationConfiguration.getFeaturesAvailabilities();

        // Without a features availabilities map, a map is built from the deprecated entries under
        // the keys "default" and PRO_FEATURES_SUBSCRIPTION.toString(); either entry may be
        // missing, so the map may end up empty.
        if (null == featuresAvailabilities) {

            // fall back on the deprecated free and pro features availabilities
            featuresAvailabilities = new HashMap<>();
            if (applicationConfiguration.getDeprecatedFreeFeaturesAvailability() != null) {
                featuresAvailabilities.put(DEFAULT_FEATURES_AVAILABILITY, applicationConfiguration.getDeprecatedFreeFeaturesAvailability());
            }
            if (applicationConfiguration.getDeprecatedProFeaturesAvailability() != null) {
                featuresAvailabilities.put(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION.toString(), applicationConfiguration.getDeprecatedProFeaturesAvailability());
            }
        }

        // specify products for retrieving availabilities
        for (IAPManager.Product product : AVAILABLE_PRODUCT_HIERARCHY) {
            if (featuresAvailabilities.containsKey(product.toString())) {
                productHierarchy.add(product);
            }
        }

        // IAP callbacks are registered here, so purchase updates can arrive before any listener is
        // added; they still update effectiveFeaturesAvailability for later listeners.
        start();
    }

    //endregion

    //********************************************************************************************//
    //region Public methods

    public boolean isProductActivated(IAPManager.Product product) {
        // True only for products with a configured entry; a product bought but not configured is
        // never activated.
        return productHierarchy.contains(product);
    }

    /**
     * verify if the specified SKU is registered
     *
     * @param productSKU to verify
     * @return true if product SKU is registered
     */
    public boolean isProductSKURegistered(String productSKU) {
        // SKUs are known only after the first purchase lookup has loaded them, so this is false
        // before then.
        return findProductBySKU(productSKU) != null;
    }

    /**
     * add a new listener for features availabilities changes notifications
     *
     * @param listener     to be call when features availabilities changes
     * @param doneCallback to notify when fonction is done
     */
    public void addListener(FeaturesAvailabilityListener listener, final DoneCallback doneCallback) {

        if (!listeners.contains(listener)) {
            listeners.add(listener);

            // Purchases are fetched only when the list goes from empty to one listener; after all
            // listeners are removed, the next added listener fetches again.
            if (listeners.size() == 1) {
                // only look for purchases on first listener

                // reset retry count
                this.loadPurchasablesRetryCount = 0;

                // look for purchasables
                this.determinePurchasedProducts(new DoneCallback() {
                    @Override
                    public void handleDone() {
                        // The network listener is registered only after the purchase lookup
                        // finishes or gives up, so network updates never compute before SKUs are
                        // known.
                        networkManager.addListenerForNetworkQuality(networkQualityCallback);

                        if (doneCallback != null) {
                            // Done fires once the purchase checks are requested, not once they
                            // answer; the resulting availability reaches listeners through
                            // productPurchasedCallback.
                            doneCallback.handleDone();
                        }
                    }
                });

                // effective features availability will be notified by listeners of the IAP manager

            } else {
                // purchases have already been fetched and features availabilities already calculated

                if (effectiveFeaturesAvailability != null) {
                    listener.handleFeaturesAvailabilityChanged(effectiveFeaturesAvailability);
                }

                // notify, in any case, done
                if (doneCallback != null) {
                    doneCallback.handleDone();
                }
            }

        } else if (effectiveFeaturesAvailability != null) {
            listener.handleFeaturesAvailabilityChanged(effectiveFeaturesAvailability);

            if (doneCallback != null) {
                doneCallback.handleDone();
            }
        }
    }

    public void removeListener(FeaturesAvailabilityListener listener) {
        listeners.remove(listener);

        // Only the network listener is removed; the IAP listeners registered in start() stay in
        // place.
        if (listeners.isEmpty()) {
            // autostop when no more listeners
            networkManager.removeListenerForNetworkQuality(networkQualityCallback);
        }
    }

    /**
     * indicate the maximal OSM Zoom allowed
     *
     * @return 50 if pro feature not activated, 0 if no availability is loaded, otherwise the
     * maximum zoom authorized
     */
    public int getMaxAllowedOSMZoom() {
        // When pro-feature purchases are off, everything is allowed and zoom is 50; when on but
        // nothing is computed yet, zoom is 0 and features are off.
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.getMaxAllowedOSMZoom() : 0;
        } else {
            return 50;
        }
    }

    /**
     * indicate whether the user location is visible on the maps
     *
     * @return true if user location is visible on the maps
     */
    public boolean isUserLocationVisible() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isUserLocationVisible() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether the share location is available
     *
     * @return true if the share location is available
     */
    public boolean isShareLocationAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isShareLocationAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether the landscape mode is available
     *
     * @return true if the landscape mode is available
     */
    public boolean isLandscapeModeAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isLandscapeModeAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether a premium map object can be displayed
     *
     * @return true if premium map object can be displayed
     */
    public boolean isPremiumMapObjectAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isPremiumMapObjectAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether map content is searchable
     *
     * @return true if map content is searchable
     */
    public boolean isMapContentSearchable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isMapContentSearchable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether trails can be displayed or not
     *
     * @return true if trails can be displayed
     */
    public boolean canShowTrails() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isTrailsVisible() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether POIs (Points Of Interest) can be displayed or not
     *
     * @return true if POIs (Points Of Interest) can be displayed
     */
    public boolean canShowPOIs() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isPOIsVisible() : false;
        } else {
            return true;
        }
    }
    /**
     * indicate whether map background can be displayed or not
     *
     * @return true if map background can be displayed
     */
    public boolean canShowMapBackground() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isMapBackgroundAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether is map background is downlodable or not
     *
     * @return true if map background is downloadable
     */
    public boolean isMapBackgroundDownloadable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isMapBackgroundDownloadable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate if parking auto-detection is available or not
     *
     * @return true if parking auto-detection is available
     */
    public boolean isParkingAutoDetectionAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isParkingAutoDetectionAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether map object status can be displayed or not
     *
     * @return true if map object status can be displayed
     */
    public boolean canShowMapObjectStatus() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isMapObjectStatusAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether routing edition can be done or not
     *
     * @return true if routing is available
     */
    public boolean isRoutingEditionAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isRouteEditionAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether routes sharing is available or not
     *
     * @return true if routes sharing is available
     */
    public boolean isRouteSharingAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isRouteSharingAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether route subscription is available or not
     *
     * @return true if route subscription is available
     */
    public boolean isRouteSubscriptionAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isRouteSubscriptionAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether layer subscription is available or not
     *
     * @return true if layer subscription is available
     */
    public boolean isLayerSubscriptionAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isLayerSubscriptionAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user account can beeing edited
     *
     * @return true if user account is editable
     */
    public boolean isUserAccountEditionAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            // Unlike the other getters, this one reads a restrictive default instead of false when
            // nothing is computed yet.
            return getDefaultEffectiveFeaturesAvailabilityIfNull(effectiveFeaturesAvailability).isUserAccountEditionAvailable();
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can record activities
     *
     * @return true if user can record activities
     */
    public boolean isRecordActivityAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isRecordActivityAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can manage his friends
     *
     * @return true if user can manage his friends
     */
    public boolean isFriendsManagementAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isFriendsManagementAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can manage his equipment
     *
     * @return true if user can manage his equipment
     */
    public boolean isEquipmentManagementAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isEquipmentManagementAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can send and receive messages
     *
     * @return true if user can send and receive messages
     */
    public boolean isMessageManagementAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isMessageManagementAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can check in social medias
     *
     * @return true if user can check in social medias
     */
    public boolean isCheckInOnSocialMediaAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isCheckInOnSocialMediaAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can display distance markers
     *
     * @return true if user can display distance markers
     */
    public boolean isDistanceMarkersAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isDistanceMarkersAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can display labels markers
     *
     * @return true if user can display labels markers
     */
    public boolean isLabelMarkersAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isLabelMarkersAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can show/hide his status
     *
     * @return true if user can show/hide his status
     */
    public boolean isShowHideStatusAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isShowHideStatusAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can see premium map layers
     *
     * @return true if user can see premium map layers
     */
    public boolean isShowPremiumMapLayersAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isShowPremiumMapLayersAvailable() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether Ads are diplayed or not
     *
     * @return true if Ads should not be displayed
     */
    public boolean isAdMobDisabled() {
        if (proFeaturesInAppPurchaseActivated) {
            // Before anything is computed this returns false, so ads are treated as not disabled.
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isAdMobDisabled() : false;
        } else {
            return true;
        }
    }

    /**
     * indicate whether user can add private map objects
     *
     * @return true if user can add private map objects
     */
    public boolean isAddPrivateMapObjectAvailable() {
        if (proFeaturesInAppPurchaseActivated) {
            return effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isAddPrivateMapObjectAvailable() : false;
        } else {
            return true;
        }
    }

    //endregion

    //********************************************************************************************//
    //region Private methods

    /**
     * start the feature availability manager
     */
    private void start() {

        IAPDebugger.logStartFeatureAvailabilityManager();

        // add listener in IAP manager for each product for verification
        for (IAPManager.Product productIdentifier : productHierarchy) {
            this.iapManager.addPurchasedProductListener(productIdentifier, this.productPurchasedCallback);
        }
    }

    /**
     * update current purchased product and update effective features availabilities if needed
     *
     * @param product         to be set as current
     * @param productPurchase purchase status of the product
     */
    private void updatePurchasedProduct(IAPManager.Product product, boolean productPurchase) {

        // store the product as purchased if needed
        if (ObjectUtils.areValuesEqual(this.purchasedProduct, product)) {
            // same product an unpurchase case
            if (!productPurchase) {
                // if product is no longer purchased
                this.purchasedProduct = null;

                // update effective features availability
                updateEffectiveFeaturesAvailability();
                return;
            }
        } else {
            // different product
            if (productPurchase) {
                // update only if product is purchased
                this.purchasedProduct = product;

                // update effective features availability
                updateEffectiveFeaturesAvailability();
                return;
            }
        }

        // force update effective features availability only if the curent effective features have not been added
        if (effectiveFeaturesAvailability == null) {
            updateEffectiveFeaturesAvailability();
        }
    }

    /**
     * update effective features availabilities according to current features availabilities and
     * network and purchased product status; listeners are called when the result changed.
     */
    private void updateEffectiveFeaturesAvailability() {

        EffectiveFeaturesAvailability oldEffectiveFeaturesAvailability = this.effectiveFeaturesAvailability;

        // product independant (first element of array)
        FeaturesAvailability featuresAvailability = featuresAvailabilities.get(DEFAULT_FEATURES_AVAILABILITY);

        // The default entry is always first in the merged array, even when built here.
        if (featuresAvailability == null) {
            // no default availability configured: fall back on the most restrictive one
            featuresAvailability = new FeaturesAvailability(
                    8,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false);
        }

        List<FeaturesAvailability> activeFeaturesAvailability = new ArrayList<>();
        activeFeaturesAvailability.add(featuresAvailability);

        // products have to be taken in order of productHierarchy list because they are added on features availabilities list ordered by priority
        for (IAPManager.Product productIdentifier : productHierarchy) {

            // only the currently purchased product adds its features availability
            if (ObjectUtils.areValuesEqual(this.purchasedProduct, productIdentifier)) {

                FeaturesAvailability currentFeaturesAvailability = featuresAvailabilities.get(productIdentifier.toString());

                if (currentFeaturesAvailability != null) {
                    activeFeaturesAvailability.add(currentFeaturesAvailability);
                }
            }
        }

        // networkQuality is null until the network callback first fires, which happens only after
        // the first listener's purchase lookup ends.
        this.effectiveFeaturesAvailability = EffectiveFeaturesAvailability.fromFeaturesAvailability( this.networkQuality, activeFeaturesAvailability.toArray(new FeaturesAvailability[0]));

        IAPDebugger.logUpdateEffectiveFeaturesAvailabilityCalled(this.effectiveFeaturesAvailability);
        IAPDebugger.logUpdateEffectiveFeaturesAvailabilityCallingListeners();

        // call listener only if effective features availability updated
        // this test is done only if previous effective features availability has been already fetched.
        // in any other cases listeners are always called to fetch initial availabilities.
        if (oldEffectiveFeaturesAvailability == null || !oldEffectiveFeaturesAvailability.equals(this.effectiveFeaturesAvailability)) {
            // notify all listeners
            callListener();
        }
    }

    /**
     * updatate all features availabilities listeners with currently effective features availability
     */
    private void callListener() {
        // work on a copy in case listener modify lists
        for (FeaturesAvailabilityListener listener : new ArrayList<>(this.listeners)) {
            listener.handleFeaturesAvailabilityChanged(effectiveFeaturesAvailability);
        }
    }

    /**
     * determine every purchased products linked to current user by fetching all available
     * purchasable from the datasource, storing every product SKU and then asking the IAP manager
     * to verify each product.
     *
     */
    private void determinePurchasedProducts(final DoneCallback doneCallback) {

        List<Promise<Void>> promises = new ArrayList<>();

        for (final IAPManager.Product product : productHierarchy) {
            promises.add(new Promise<>(false, new Promise.PromiseRunnable<Void>() {
                @Override
                public void run(final Promise.PromiseCallback<Void> completion) {

                    IAPDebugger.logDeterminePurchasedProductsLoadPurchasable(product);

                    purchasableDatasource.loadPurchasable(product.toString(), new PurchasableDatasource.LoadPurchasableCallback() {
                        @Override
                        public void handleSuccess(List<Purchasable> purchasables) {

                            if (purchasables != null) {

                                for (Purchasable purchasable : purchasables) {

                                    // verify only in stores if purchase is active
                                    List<PurchasableProduct> purchasableProducts = purchasable.getActiveProducts();

                                    if (purchasableProducts != null) {

                                        for (PurchasableProduct purchasableProduct : purchasableProducts) {

                                            // depending on the OS try to determine the SKU
                                            String sku = null;

                                            // Only iOS and Android have store ids; on other
                                            // systems no SKU is stored, so no product can ever be
                                            // matched.
                                            switch (environment.operatingSystem()) {

                                                case IOS:
                                                    sku = purchasableProduct.getIosAppStoreId();
                                                    break;
                                                case ANDROID:
                                                    sku = purchasableProduct.getGooglePlayStoreId();
                                                    break;
                                                default:
                                                    // no store id for other operating systems
                                                    break;
                                            }

                                            if (sku != null) {

                                                IAPDebugger.logDeterminePurchasedProductSKUFound(product, sku);

                                                List<String> productSKUs = availableProductSKUs.get(product);

                                                if (productSKUs == null) {
                                                    productSKUs = new ArrayList<>();
                                                    availableProductSKUs.put(product, productSKUs);
                                                }

                                                // SKUs are appended on every load, so the same SKU
                                                // can appear more than once in a list.
                                                productSKUs.add(sku);

                                            } else {
                                                IAPDebugger.logDeterminePurchasedProductSKUNotFound(product);
                                            }
                                        }
                                    }
                                }
                            }

                            // A null list or products without a store id still resolve; only a
                            // datasource error rejects and triggers a retry.
                            completion.resolve(null);
                        }

                        @Override
                        public void handleError(OndagoError error) {
                            IAPDebugger.logDeterminePurchasedProductLoadPurchasableFailed(product);
                            completion.reject(error);
                        }
                    });
                }
            }));
        }

        // resolve unsolved promises
        Promise.sequence(promises)
                .then(new Promise.PromiseThenBlock<List<Void>>() {
                    @Override
                    public void run(List<Void> result) {

                        IAPDebugger.logDeterminePurchasedProductLoadPurchasableSucceeded();

                        // Verification runs only after all SKUs are stored, because
                        // productPurchasedCallback maps the answered SKU back through
                        // availableProductSKUs and ignores SKUs it cannot find.
                        for (IAPManager.Product product : productHierarchy) {

                            iapManager.verifyIfProductIsPurchased(product, productPurchasedCallback);
                        }

                        if (doneCallback != null) {
                            doneCallback.handleDone();
                        }
                    }
                }).error(new Promise.PromiseErrorBlock() {

            @Override
            public void run(OndagoError error) {

                IAPDebugger.logDeterminePurchasedProductLoadPurchasableFailed(error);

                // retry loading purchasables a limited number of times
                loadPurchasablesRetryCount += 1;

                // The counter is raised before this test, so with a limit of 5 there are 5
                // attempts in total: the first plus 4 retries.
                if (loadPurchasablesRetryCount < LOAD_PURCHASABLES_MAX_RETRIES) {

                    IAPDebugger.logDeterminePurchasedProductLoadPurchasableFailedButReytrying(error);

                    determinePurchasedProducts(doneCallback);
                } else {

                    IAPDebugger.logDeterminePurchasedProductLoadPurchasableFailed(error);

                    // After the last failure, done is still reported even though no product was
                    // verified, so the network listener gets registered anyway.
                    if (doneCallback != null) {
                        doneCallback.handleDone();
                    }
                }
            }
        });
    }

    /**
     * return maximum restriction is passed value is null
     */
    private EffectiveFeaturesAvailability getDefaultEffectiveFeaturesAvailabilityIfNull(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {

        if (effectiveFeaturesAvailability == null) {
            // restrictive availability in case effective features availabilities is undefined
            effectiveFeaturesAvailability = new EffectiveFeaturesAvailability(
                    8,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false);
        }

        return effectiveFeaturesAvailability;
    }

    private IAPManager.Product findProductBySKU(String productSKU) {

        // When the map is empty, the result is null; if a SKU is listed under several products,
        // HashMap iteration order decides which one is returned.
        for (IAPManager.Product product : availableProductSKUs.keySet()) {

            List<String> productSKUs = availableProductSKUs.get(product);

            for (String sku : productSKUs) {
                if (ObjectUtils.areValuesEqual(sku, productSKU)) {
                    return product;
                }
            }
        }

        return null;
    }

    //endregion
}
