/*
 * Drives a purchase screen for two subscription products, PRO and PRO S, on top of a store-backed
 * IAP manager. setup wires every control, hides the product controls, and then chains two
 * asynchronous steps. First it loads store information for each activated product. Then it checks
 * whether each loaded product is already purchased. Only after that does it decide which banners,
 * selection, buy button and manage button to show. The loaded products, purchased flags, purchase
 * dates and states are filled by those callbacks and read later by selectProduct,
 * updateBuyButtonForSwitchingProduct, tryBuyingProduct and currentBoughtProduct, so those methods
 * only behave sensibly after the chain has run. Buying passes the other subscription as the old
 * product when that one is already purchased, and store errors are mapped to alerts or to a
 * restore-purchases prompt.
 */
package com.raldelio.ondagocommon.application.premium;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.iap.IAPManager.Product;
import com.raldelio.ondagocommon.iap.IAPManager.PurchasedProduct;
import com.raldelio.ondagocommon.iap.IAPProduct;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the collaborators for one screen and the mutable purchase state that the asynchronous
 * store and network callbacks write into; the view is never queried for state, only told what to
 * show.
 */
public class UnlockProFeaturesController {

    private final UnlockProFeaturesView view;
    private final IAPManager iapManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final SettingsManager settingsManager;
    private final FileLocator fileLocator;
    private final Environment environment;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final ApplicationConfiguration applicationConfiguration;
    private final NetworkManager networkManager;
    /**
     * May be null; when null, the terms-of-use and privacy links resolve to the app-scheme URLs
     * instead of bundle files.
     */
    private String mapBundleId;
    /**
     * Stays null when the product is not activated, when loading fails, or when the store returned
     * neither a valid nor an invalid entry; every later branch treats null as "cannot offer this
     * product".
     */
    private IAPProduct proIAPProductToUse;
    private IAPProduct prosIAPProductToUse;
    /**
     * The purchased flag is only ever set true by a successful verification of a loaded product,
     * so true implies proIAPProductToUse was non-null at verification time.
     */
    private boolean proProductAlreadyPurchased;
    /**
     * -1 means no known purchase; the date is compared with prosProductPurchaseDate to decide
     * which subscription is the current one, so -1 always loses to a real date.
     */
    private long proProductPurchasedDate = -1;
    /**
     * Null when not purchased or not yet verified; PURCHASED enables the cancel/switch paths,
     * while any other state (for example PENDING) is shown as paused.
     */
    private PurchasedProduct.PurchasedProductState proProductPurchasedState = null;
    private boolean prosProductAlreadyPurchased;
    /**
     * Same -1 convention as proProductPurchasedDate, for the PRO S subscription.
     */
    private long prosProductPurchaseDate = -1;
    private PurchasedProduct.PurchasedProductState prosProductPurchasedState = null;
    /**
     * The product the buy button will actually buy; it can differ from selectedProduct when a
     * switch is offered, and a buy tap does nothing while it is null.
     */
    private Product productPurchasedByUser;
    /**
     * The product whose details are displayed and whose select button is highlighted, set on every
     * selectProduct call including null.
     */
    private Product selectedProduct;

    /**
     * Only stores the collaborators; nothing is shown or loaded until setup is called.
     */
    public UnlockProFeaturesController(UnlockProFeaturesView view,
                                       IAPManager iapManager,
                                       NavigationManager navigationManager,
                                       ResourceManager resourceManager,
                                       AlertManager alertManager,
                                       SettingsManager settingsManager,
                                       FileLocator fileLocator,
                                       Environment environment,
                                       FeatureAvailabilityManager featureAvailabilityManager,
                                       ApplicationConfiguration applicationConfiguration,
                                       NetworkManager networkManager) {
        this.view = view;
        this.iapManager = iapManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.settingsManager = settingsManager;
        this.fileLocator = fileLocator;
        this.environment = environment;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.applicationConfiguration = applicationConfiguration;
        this.networkManager = networkManager;
    }

    /**
     * Must be called once before the user can interact; it hides the product controls first so
     * nothing can be bought before product information and purchase state are known.
     */
    public void setup(String mapBundleId) {
        this.mapBundleId = mapBundleId;

        // Kept hidden until the store reports a transaction in progress during a purchase.
        this.view.messageLabel().hide(false);

        this.view.setListener(new UnlockProFeaturesViewListener() {
            @Override
            public void handleNavigateToTermsOfUse() {
                navigateToTermsOfUse();
            }

            @Override
            public void handleNavigateToPrivacyPolicy() {
                navigateToPrivacyPolicy();
            }
        });

        // We hide the group containing the products. It will be made visible when the products are loaded from the stores (if no problem occurred)
        this.view.selectProductsGroup().hide(false);
        // The text is set now even though the label may be hidden later when only one product is
        // available.
        this.view.chooseSubscriptionLabel().setText(this.resourceManager.getString(UnlockProFeaturesResources.CHOOSE_SUBSCRIPTION));

        // Hide the PRO button. It will be made visible when the products are loaded from the stores (if no problem occurred)
        this.view.selectProButton().hide(false);
        this.view.selectProButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                selectProduct(Product.PRO_FEATURES_SUBSCRIPTION);
            }
        });
        // Tapping the "already subscribed" banner selects the same product as its button, so the
        // banner acts as a second select control.
        this.view.alreadySubscribedProLabel().setOnClickListener(new LabelControl.OnClickListener() {

            @Override
            public void onClick(LabelControl view) {
                selectProduct(Product.PRO_FEATURES_SUBSCRIPTION);
            }
        });

        // Hide the S button. It will be made visible when the products are loaded from the stores (if no problem occurred)
        this.view.selectProSButton().hide(false);
        this.view.selectProSButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                selectProduct(Product.PRO_S_FEATURES_SUBSCRIPTION);
            }
        });
        this.view.alreadySubscribedProSLabel().setOnClickListener(new LabelControl.OnClickListener() {

            @Override
            public void onClick(LabelControl view) {
                selectProduct(Product.PRO_S_FEATURES_SUBSCRIPTION);
            }
        });

        // Hide the button that shows the price. The price will be shown when the products information is retrieved from the stores and no error occurred
        this.view.buyButton().hide(false);
        this.view.buyButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                // Without a network connection the load-failure alert is shown, and closing it
                // navigates back off the screen.
                if (networkManager.isAnyNetworkConnectionAvailable()) {
                    // Try to buy the products.
                    if (productPurchasedByUser != null) {
                        tryBuyingProduct(productPurchasedByUser);
                    }
                } else {
                    showFailedToLoadProductsAlert();
                }
            }
        });
        this.view.manageSubscriptionButton().hide(false);
        this.view.manageSubscriptionButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                // Passes the identifier of the most recently purchased loaded subscription, or
                // null when currentBoughtProduct finds none.
                IAPProduct product = currentBoughtProduct();
                if (product != null)
                {
                    navigationManager.navigateToStoreSubscription(product.getProductId());
                }
                else
                {
                    navigationManager.navigateToStoreSubscription(null);
                }
            }
        });

        this.view.backButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                navigationManager.navigateBack(null);
            }
        });

        // We load the product information. If none of the products could be loaded, then we show an error message and block the user from buying any products
        loadIAPProductsInformations(new DoneCallback() {
            // The error from loading is not inspected here; purchase verification always runs
            // next, and only the verification error is checked below.
            @Override
            public void handleDone(OndagoError error) {

                // We check if the products are already purchased (subscribed)
                verifyIfProductsAreAlreadyPurchased(new DoneCallback() {
                    @Override
                    public void handleDone(OndagoError error) {

                        // With fewer than two loaded products there is nothing to choose, so the
                        // chooser is hidden and the loaded product, if any, is selected; with none
                        // loaded nothing is selected and the buy button stays hidden.
                        if (proIAPProductToUse == null || prosIAPProductToUse == null) {
                            // If only one of the products is available, we have no choice to display and choose it and we will not allow the user to change it
                            view.chooseSubscriptionLabel().hide(false);
                            view.selectProductsGroup().hide(false);
                            if (proIAPProductToUse != null) {
                                selectProduct(Product.PRO_FEATURES_SUBSCRIPTION);
                            } else if (prosIAPProductToUse != null) {
                                selectProduct(Product.PRO_S_FEATURES_SUBSCRIPTION);
                            }
                        } else {

                            // Both loaded: the banner goes on the more recent subscription; PRO
                            // wins only when strictly newer, e.g. PRO at 2000 and PRO S at -1
                            // shows the PRO banner, while PRO at 1000 and PRO S at 2000 falls
                            // through to the PRO S check.
                            if (proProductAlreadyPurchased && proProductPurchasedDate > prosProductPurchaseDate) {
                                updateProductBanners();
                                view.alreadySubscribedProLabel().show(false);
                                view.alreadySubscribedProSLabel().hide(false);
                            } else {
                                if (prosProductAlreadyPurchased) {
                                    updateProductBanners();
                                    view.alreadySubscribedProSLabel().show(false);
                                    view.alreadySubscribedProLabel().hide(false);
                                } else {
                                    view.alreadySubscribedProSLabel().hide(false);
                                    view.alreadySubscribedProLabel().hide(false);
                                }
                            }
                            // PRO S is the default selection unless the PRO purchase is PENDING,
                            // in which case PRO is selected so its pending state is what the user
                            // sees.
                            if (proProductPurchasedState != null && proProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PENDING)) {
                                selectProduct(Product.PRO_FEATURES_SUBSCRIPTION);
                            } else {
                                selectProduct(Product.PRO_S_FEATURES_SUBSCRIPTION);
                            }
                            view.chooseSubscriptionLabel().show(false);
                            view.selectProductsGroup().show(false);
                        }

                        // Runs after selectProduct, so the buy button it may have shown can be
                        // hidden again here when no subscription is in the PURCHASED state.
                        if (proProductAlreadyPurchased || prosProductAlreadyPurchased) {
                            // If either subscription is fully PURCHASED the manage button offers
                            // cancelling; otherwise, e.g. only PENDING or paused, it offers
                            // managing and buying is blocked.
                            if ((proProductPurchasedState != null && proProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED)) || (prosProductPurchasedState != null && prosProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED))) {
                                view.manageSubscriptionButton().setTitle(resourceManager.getString(UnlockProFeaturesResources.CANCEL_SUBSCRIPTION_BUTTON_LABEL));
                            } else {
                                view.manageSubscriptionButton().setTitle(resourceManager.getString(UnlockProFeaturesResources.MANAGE_SUBSCRIPTION_BUTTON_LABEL));
                                view.buyButton().hide(false);
                            }
                            view.manageSubscriptionButton().show(true);
                        }

                        // Reached only after the user declined to retry verification; purchase
                        // state is then unknown, so buying is blocked and the manage button is
                        // offered instead.
                        if (error != null) {
                            view.manageSubscriptionButton().setTitle(resourceManager.getString(UnlockProFeaturesResources.MANAGE_SUBSCRIPTION_BUTTON_LABEL));
                            view.buyButton().hide(false);
                            view.manageSubscriptionButton().show(true);
                            // Show an error message that informs the user
                            alertManager.showAlertWithOKButton(resourceManager.getString(UnlockProFeaturesResources.VERIFY_PURCHASE_FAILED_TITLE), resourceManager.getString(UnlockProFeaturesResources.VERIFY_PURCHASE_FAILED_MESSAGE), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null until a product has been chosen for buying; it reflects the switch target when a switch
     * is offered, not necessarily the highlighted product.
     */
    public Product getProductPurchasedByUser()
    {
        return this.productPurchasedByUser;
    }

    /**
     * Sets the text of both banners from their states, even though at most one banner is made
     * visible: PURCHASED gives the subscribed text, any other non-null state gives the paused
     * text, and null gives the unknown-state text.
     */
    private void updateProductBanners()
    {
        // We show the already subscribed labels
        if (proProductPurchasedState != null) {
            if (proProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED)) {
                view.alreadySubscribedProLabel().setText(resourceManager.getString(UnlockProFeaturesResources.ALREADY_SUBSCRIBED_LABEL));
            }
            else
            {
                view.alreadySubscribedProLabel().setText(resourceManager.getString(UnlockProFeaturesResources.SUBSCRIPTION_PAUSED_LABEL));
            }
        } else {
            view.alreadySubscribedProLabel().setText(resourceManager.getString(UnlockProFeaturesResources.SUBSCRIPTION_UNKNOWN_STATE_LABEL));
        }
        if (prosProductPurchasedState != null) {
            if (prosProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED)) {
                view.alreadySubscribedProSLabel().setText(resourceManager.getString(UnlockProFeaturesResources.ALREADY_SUBSCRIBED_LABEL));
            }
            else
            {
                view.alreadySubscribedProSLabel().setText(resourceManager.getString(UnlockProFeaturesResources.SUBSCRIPTION_PAUSED_LABEL));
            }
        } else {
            view.alreadySubscribedProSLabel().setText(resourceManager.getString(UnlockProFeaturesResources.SUBSCRIPTION_UNKNOWN_STATE_LABEL));
        }
    }

    /**
     * Offers the other subscription as a switch when the current one is PURCHASED and the other is
     * loaded; if neither branch matches, the buy button and productPurchasedByUser are left as
     * they were.
     */
    private void updateBuyButtonForSwitchingProduct() {
        // Example: PRO S purchased at 2000, PRO not purchased, PRO loaded: the first branch offers
        // PRO; selecting PRO S still offers PRO but with a light background, since the highlight
        // follows selectedProduct.
        if ((!proProductAlreadyPurchased || proProductPurchasedDate < prosProductPurchaseDate) && (prosProductPurchasedState != null && prosProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED)) && proIAPProductToUse != null) {
            // The user is currently subscribed to the PRO S and is offered to switch to PRO
            view.buyButton().setTitle(resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.SWITCH_TO_PRO_APP_BUTTON_LABEL), proIAPProductToUse.getPrice()));
            this.productPurchasedByUser = Product.PRO_FEATURES_SUBSCRIPTION;
            if (this.selectedProduct != null && this.selectedProduct.equals(Product.PRO_FEATURES_SUBSCRIPTION)) {
                this.view.buyButton().setBackgroundColor(Color.DARK_BLUE);
            } else {
                this.view.buyButton().setBackgroundColor(Color.LIGHT_BLUE);
            }
            // The second branch mirrors the first with PRO and PRO S swapped; the date test makes
            // the more recently bought subscription count as the current one when both are
            // purchased.
            view.buyButton().show(false);
        } else if ((!prosProductAlreadyPurchased || prosProductPurchaseDate < proProductPurchasedDate) && (proProductPurchasedState != null && proProductPurchasedState.equals(PurchasedProduct.PurchasedProductState.PURCHASED)) && prosIAPProductToUse != null) {
            // The user is currently subscribed to the PRO and is offered to switch to PRO S
            view.buyButton().setTitle(resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.SWITCH_TO_PRO_S_APP_BUTTON_LABEL), prosIAPProductToUse.getPrice()));
            this.productPurchasedByUser = Product.PRO_S_FEATURES_SUBSCRIPTION;
            if (this.selectedProduct != null && this.selectedProduct.equals(Product.PRO_S_FEATURES_SUBSCRIPTION)) {
                this.view.buyButton().setBackgroundColor(Color.DARK_BLUE);
            } else {
                this.view.buyButton().setBackgroundColor(Color.LIGHT_BLUE);
            }
            view.buyButton().show(false);
        }
    }

    /**
     * Works in two independent parts: the first loads the details page for the chosen product, and
     * the second updates the select and buy buttons from the loaded products and purchase state.
     */
    private void selectProduct(Product product) {
        this.selectedProduct = product;

        if (this.selectedProduct != null) {

            String url = null;

            if (Product.PRO_FEATURES_SUBSCRIPTION.equals(this.selectedProduct)) {
                // Example: with content language "en" the URL ends in
                // "/pro_feature_details/en/index.html" under the static assets URL and application
                // id.
                url = this.environment.staticAssetsUrl() + "/applications/" + applicationConfiguration.getAppID() + "/pro_feature_details/" + this.settingsManager.getContentDisplayLanguage() + "/index.html";
            } else if (Product.PRO_S_FEATURES_SUBSCRIPTION.equals(this.selectedProduct)) {
                url = this.environment.staticAssetsUrl() + "/applications/" + applicationConfiguration.getAppID() + "/pro_s_feature_details/" + this.settingsManager.getContentDisplayLanguage() + "/index.html";
            }

            if (url != null) {
                // Verify that the URL is available
                NetworkRequest request = NetworkRequest.create(url).setMethod(NetworkRequest.Method.HEAD);
                final String finalUrl = url;
                // Captured so a late response for an earlier selection can be recognised; enum
                // constants compare correctly with == and != here.
                final Product requestedProduct = this.selectedProduct;
                this.networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleProgress(long bytesTransferred, long totalBytes) {
                        view.loadingIndicator().show(true);
                    }

                    @Override
                    public void handleSuccess(NetworkResponse response) {
                        // If the user tapped another product before this response arrived, this
                        // response is dropped so it cannot overwrite the newer selection's
                        // content.
                        if (requestedProduct != selectedProduct) {
                            // The selection changed meanwhile; its own request updates the content.
                        } else if (response.getStatusCode() == 200) {
                            // Any status other than 200, e.g. 404, goes to the else branch and the
                            // view gets a null URL.
                            view.reloadContent(selectedProduct, finalUrl);
                        } else {
                            view.reloadContent(selectedProduct, null);
                        }
                        // The indicator is hidden whether or not the response was stale.
                        view.loadingIndicator().hide(true);
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse response) {
                        // On failure the view gets null content only if the selection is
                        // unchanged, for the same reason as in handleSuccess.
                        if (requestedProduct == selectedProduct) {
                            view.reloadContent(selectedProduct, null);
                        }
                        view.loadingIndicator().hide(true);
                    }
                });
            } else {
                // No web content to show
                view.reloadContent(this.selectedProduct, null);
            }
        }

        // A product whose store information did not load leaves every button untouched, so the
        // previous highlight and buy state remain.
        if (this.selectedProduct != null) {
            switch (this.selectedProduct) {
                case PRO_FEATURES_SUBSCRIPTION:
                    if (proIAPProductToUse != null) {
                        this.view.selectProButton().setBackgroundColor(Color.DARK_BLUE);
                        this.view.selectProSButton().setBackgroundColor(Color.LIGHT_BLUE);
                        // Once either subscription is owned, the buy button can only switch
                        // subscriptions, never buy the selected one fresh.
                        if (proProductAlreadyPurchased || prosProductAlreadyPurchased) {
                            updateBuyButtonForSwitchingProduct();
                        } else {
                            // Only PRO checks for a free trial; PRO S always shows its price.
                            if (proIAPProductToUse.isFreeTrial()) {
                                this.view.buyButton().setTitle(this.resourceManager.getString(UnlockProFeaturesResources.FREE_TRIAL_BUTTON_LABEL));
                            } else {
                                this.view.buyButton().setTitle(this.resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.BUY_BUTTON_LABEL), proIAPProductToUse.getPrice()));
                            }

                            this.productPurchasedByUser = this.selectedProduct;
                            this.view.buyButton().setBackgroundColor(Color.DARK_BLUE);
                            this.view.buyButton().show(false);
                        }
                    }
                    break;
                case PRO_S_FEATURES_SUBSCRIPTION:
                    if (prosIAPProductToUse != null) {
                        this.view.selectProButton().setBackgroundColor(Color.LIGHT_BLUE);
                        this.view.selectProSButton().setBackgroundColor(Color.DARK_BLUE);
                        if (proProductAlreadyPurchased || prosProductAlreadyPurchased) {
                            updateBuyButtonForSwitchingProduct();
                        } else {
                            this.view.buyButton().setTitle(this.resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.BUY_BUTTON_LABEL), prosIAPProductToUse.getPrice()));
                            this.productPurchasedByUser = this.selectedProduct;
                            this.view.buyButton().setBackgroundColor(Color.DARK_BLUE);
                            this.view.buyButton().show(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // With no selection nothing may be bought, so the buy button is hidden and the buy
            // target cleared to null.
            this.view.buyButton().hide(false);
            this.productPurchasedByUser = this.selectedProduct;
        }

    }

    /**
     * Checks both subscriptions in parallel, one promise each, and calls doneCallback with null on
     * success; on failure it asks the user to retry, and only a cancel passes the error on. A
     * retry reruns both checks and reuses the same doneCallback.
     */
    private void verifyIfProductsAreAlreadyPurchased(final DoneCallback doneCallback) {
        List<Promise<Void>> verifyPromises = new ArrayList<>();

        /* Verify if PRO product is already purchased */
        verifyPromises.add(new Promise<Void>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                // A product that was not loaded is treated as not purchased without asking the
                // store.
                if (proIAPProductToUse != null) {

                    iapManager.verifyIfProductIsPurchased(Product.PRO_FEATURES_SUBSCRIPTION, new IAPManager.VerifyIfProductPurchasedCallback() {
                        @Override
                        public void handleSuccess(String productIdentifier, PurchasedProduct purchasedProduct) {
                            // A null purchasedProduct means no purchase: flag false, date -1 and
                            // state null.
                            proProductAlreadyPurchased = purchasedProduct != null;
                            proProductPurchasedDate = purchasedProduct != null ? purchasedProduct.getPurchasedDate() : -1;
                            proProductPurchasedState = purchasedProduct != null ? purchasedProduct.getState() : null;
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            // The state field keeps whatever value it already had; only the flag
                            // and date are reset.
                            proProductAlreadyPurchased = false;
                            proProductPurchasedDate = -1;
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    proProductAlreadyPurchased = false;
                    promiseCallback.resolve(null);
                }
            }
        }));

        /* Verify if PRO S product is already purchased */
        verifyPromises.add(new Promise<Void>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                if (prosIAPProductToUse != null) {

                    iapManager.verifyIfProductIsPurchased(Product.PRO_S_FEATURES_SUBSCRIPTION, new IAPManager.VerifyIfProductPurchasedCallback() {
                        @Override
                        public void handleSuccess(String productIdentifier, PurchasedProduct purchasedProduct) {
                            prosProductAlreadyPurchased = purchasedProduct != null;
                            prosProductPurchaseDate = purchasedProduct != null ? purchasedProduct.getPurchasedDate() : -1;
                            prosProductPurchasedState = purchasedProduct != null ? purchasedProduct.getState() : null;
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            prosProductAlreadyPurchased = false;
                            prosProductPurchaseDate = -1;
                            promiseCallback.reject(error);
                        }
                    });

                } else {
                    prosProductAlreadyPurchased = false;
                    promiseCallback.resolve(null);
                }
            }
        }));

        // Shown before the combined promise starts and hidden in both the then and error blocks.
        view.loadingIndicator().show(true);
        Promise.all(verifyPromises)
                .then(new Promise.PromiseThenBlock<List<Void>>() {
                    @Override
                    public void run(List<Void> results) {
                        view.loadingIndicator().hide(false);
                        doneCallback.handleDone(null);
                    }
                })
                .error(new Promise.PromiseErrorBlock() {
                    @Override
                    public void run(final OndagoError error) {
                        view.loadingIndicator().hide(false);
                        // When an error occurs while verifying if the user already purchased the products,
                        // we ask the user if he wants to try again
                        alertManager.showAlertWithButtons(null, resourceManager.getString(UnlockProFeaturesResources.UNEXPECTED_ERROR_OCCURED_WHILE_VERIFYING_PURCHASE), resourceManager.getString(UnlockProFeaturesResources.TRY_AGAIN_BUTTON_LABEL), null, resourceManager.getString(UnlockProFeaturesResources.CANCEL_BUTTON_LABEL), new AlertWithButtonsControl.OnCloseListener() {
                            @Override
                            public void onCloseWithPositiveActionButton() {
                                // Try again
                                verifyIfProductsAreAlreadyPurchased(doneCallback);
                            }

                            @Override
                            public void onCloseWithNeutralActionButton() {

                            }

                            @Override
                            public void onCloseWithCancelButton() {
                                // Cancelling hands the verification error to setup, which blocks
                                // buying and shows a verification-failed alert.
                                doneCallback.handleDone(error);
                            }
                        });
                    }
                });
    }

    /**
     * Loads store information only for products the feature manager reports as activated, running
     * the loads in parallel and storing each result in its own field.
     */
    private void loadIAPProductsInformations(final DoneCallback doneCallback) {
        List<Promise<Void>> productPromises = new ArrayList<>();

        if (this.featureAvailabilityManager.isProductActivated(Product.PRO_FEATURES_SUBSCRIPTION)) {
            productPromises.add(new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                @Override
                public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                    loadIAPProductInformation(Product.PRO_FEATURES_SUBSCRIPTION, new IAPProductInfoLoadedCallback() {
                        @Override
                        public void handleSuccess(IAPProduct iapProductToUse) {
                            proIAPProductToUse = iapProductToUse;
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

        if (this.featureAvailabilityManager.isProductActivated(Product.PRO_S_FEATURES_SUBSCRIPTION)) {
            productPromises.add(new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                @Override
                public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                    loadIAPProductInformation(Product.PRO_S_FEATURES_SUBSCRIPTION, new IAPProductInfoLoadedCallback() {
                        @Override
                        public void handleSuccess(IAPProduct iapProductToUse) {
                            prosIAPProductToUse = iapProductToUse;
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

        view.loadingIndicator().show(true);
        Promise.all(productPromises)
                .then(new Promise.PromiseThenBlock<List<Void>>() {
                    // Each select button is revealed with its price only when that product loaded.
                    @Override
                    public void run(List<Void> results) {
                        view.loadingIndicator().hide(false);

                        // If the products were loaded successfully, we show their prices
                        if (proIAPProductToUse != null) {
                            view.selectProButton().setTitle(resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.PRO_APP_BUTTON_LABEL), proIAPProductToUse.getPrice()));
                            view.selectProButton().show(true);
                        }
                        if (prosIAPProductToUse != null) {
                            view.selectProSButton().setTitle(resourceManager.formatString(resourceManager.getString(UnlockProFeaturesResources.PRO_S_APP_BUTTON_LABEL), prosIAPProductToUse.getPrice()));
                            view.selectProSButton().show(true);
                        }
                        // Both null, e.g. neither product activated or both returned nothing: the
                        // alert navigates back on close, and doneCallback still runs so
                        // verification proceeds.
                        if (proIAPProductToUse == null && prosIAPProductToUse == null) {
                            showFailedToLoadProductsAlert();
                        }

                        doneCallback.handleDone(null);
                    }
                })
                .error(new Promise.PromiseErrorBlock() {
                    // On failure no select button is shown, even for a product that loaded before
                    // the failure, and the error goes to doneCallback.
                    @Override
                    public void run(final OndagoError error) {
                        view.loadingIndicator().hide(true);
                        // Show an alert that indicates that an error occurred
                        showFailedToLoadProductsAlert();

                        doneCallback.handleDone(error);
                    }
                });
    }

    /**
     * Reduces the store's answer to a single product and reports it through handleSuccess, even
     * when it is null.
     */
    private void loadIAPProductInformation(final Product product, final IAPProductInfoLoadedCallback callback) {
        this.iapManager.loadIAPProduct(product, new IAPManager.LoadIAPProductCallback() {
            @Override
            public void handleSuccess(List<IAPProduct> iapProducts, List<IAPProduct> invalidIdentifiers) {

                // Prefers the first valid product, then the first invalid-identifier entry, else
                // null; e.g. an empty valid list and one invalid entry yields that invalid entry.
                IAPProduct iapProduct = iapProducts != null && iapProducts.size() > 0 ? iapProducts.get(0) : invalidIdentifiers != null && invalidIdentifiers.size() > 0 ? invalidIdentifiers.get(0) : null;
                callback.handleSuccess(iapProduct);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Yes restores purchases: on success an OK alert is shown and closing it navigates back, while
     * on failure an error alert is shown and the user stays. No does nothing.
     */
    private void askToRestorePurchase() {
        this.alertManager.showAlertWithYesNoButton(resourceManager.getString(UnlockProFeaturesResources.PRODUCT_ALREADY_PURCHASED_TITLE), resourceManager.getString(UnlockProFeaturesResources.PRODUCT_ALREADY_PURCHASED_MESSAGE), new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                // Start the restore process
                view.loadingIndicator().show(true);
                iapManager.restorePurchases(new IAPManager.RestorePurchaseCallback() {
                    @Override
                    public void handleSuccess() {
                        view.loadingIndicator().hide(true);
                        alertManager.showAlertWithOKButton(null, resourceManager.getString(UnlockProFeaturesResources.PURCHASES_RESTORED_SUCCESSFULLY), new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                navigationManager.navigateBack(null);
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        view.loadingIndicator().hide(true);
                        alertManager.showAlertWithOKButton(null, resourceManager.getString(UnlockProFeaturesResources.ERROR_OCCURRED_DURING_PURCHASES_RESTORE), null);
                    }
                });
            }

            @Override
            public void onNo() {

            }
        });
    }

    private void navigateToPrivacyPolicy() {
        this.navigationManager.navigateToURL(getPathToPrivacyPolicy(this.mapBundleId));
    }

    private void navigateToTermsOfUse() {
        this.navigationManager.navigateToURL(getPathToTermsOfUse(this.mapBundleId));
    }

    private NetworkUrl getPathToTermsOfUse(String bundleId) {

        if (bundleId != null) {
            String preferredLanguage = this.settingsManager.getContentDisplayLanguage();
            switch (this.environment.operatingSystem()) {
                case IOS:
                    return new NetworkUrl(this.fileLocator.bundlesInstallationPath() + "/" + bundleId + "/assets/static/termsofuse_" + preferredLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                case ANDROID:
                    return new NetworkUrl("file:///" + this.fileLocator.bundlesInstallationPath() + "/" + bundleId + "/assets/static/termsofuse_" + preferredLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                default:
                    return null;
            }
        } else {
            return new NetworkUrl("ondago://termsOfUse");
        }
    }

    /**
     * Same layout as getPathToTermsOfUse, with privacypolicy_ file names and the ondago privacy
     * URL when no bundle id is set.
     */
    private NetworkUrl getPathToPrivacyPolicy(String bundleId) {

        if (bundleId != null) {
            String preferredLanguage = this.settingsManager.getContentDisplayLanguage();
            switch (this.environment.operatingSystem()) {
                case IOS:
                    return new NetworkUrl(this.fileLocator.bundlesInstallationPath() + "/" + bundleId + "/assets/static/privacypolicy_" + preferredLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                case ANDROID:
                    return new NetworkUrl("file:///" + this.fileLocator.bundlesInstallationPath() + "/" + bundleId + "/assets/static/privacypolicy_" + preferredLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                default:
                    return null;
            }
        } else {
            return new NetworkUrl("ondago://privacyPolicy");
        }
    }

    /**
     * Chooses the product to buy and, when the other subscription is owned, passes that one as the
     * old product; the restore prompt is used instead of the store only when the target is already
     * owned and the other product is not loaded.
     */
    private void tryBuyingProduct(Product productToBuy) {
        IAPProduct newIAPProduct = null;
        IAPProduct oldIAPProduct = null;
        boolean mustRestore = false;
        switch (productToBuy) {

            case PRO_FEATURES_SUBSCRIPTION:
                newIAPProduct = proIAPProductToUse;
                // Example: PRO purchased and PRO S not loaded makes buying PRO a restore; with PRO
                // S loaded the store is called instead, and an already-purchased error there still
                // leads to the restore prompt.
                mustRestore = proProductAlreadyPurchased && prosIAPProductToUse == null;
                oldIAPProduct = prosProductAlreadyPurchased ? prosIAPProductToUse : null;
                break;

            case PRO_S_FEATURES_SUBSCRIPTION:
                newIAPProduct = prosIAPProductToUse;
                mustRestore = prosProductAlreadyPurchased && proIAPProductToUse == null;
                oldIAPProduct = proProductAlreadyPurchased ? proIAPProductToUse : null;
                break;

            default:
                break;
        }

        if (mustRestore) {
            // The user wants to buy the product even though it has already been purchased
            askToRestorePurchase();

        } else if (newIAPProduct != null) {

            this.view.loadingIndicator().show(true);
            this.iapManager.buyProduct(newIAPProduct, oldIAPProduct, new IAPManager.BuyProductCallback() {

                @Override
                public void handleTransactionInProgress() {
                    // The store may take a while, so a message explains the wait while the loading
                    // indicator stays visible.
                    view.messageLabel().setText(resourceManager.getString(UnlockProFeaturesResources.WAITING_FOR_STORE_TO_COMPLETE_TRANSACTION));
                    view.messageLabel().show(true);
                }

                @Override
                public void handleSuccess(IAPProduct purchasedProduct) {
                    view.messageLabel().hide(true);
                    view.loadingIndicator().hide(true);

                    // After a successful purchase the screen is left without re-verifying purchase
                    // state.
                    navigationManager.navigateBack(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.messageLabel().hide(true);
                    view.loadingIndicator().hide(true);

                    // Error codes map to outcomes: already purchased leads to the restore prompt,
                    // unable to buy to a payment alert, cancelled to no alert, and any other code
                    // to a generic failure alert.
                    if ("iap_alreadypurchased_product".equals(error.getCode())) {
                        // The user is trying to buy a product that has already been purchased.
                        askToRestorePurchase();

                    } else if ("iap_unable_to_buy_product".equals(error.getCode())) {
                        // The payment failed
                        alertManager.showAlertWithOKButton(resourceManager.getString(UnlockProFeaturesResources.PAYMENT_FAILED_TITLE), resourceManager.getString(UnlockProFeaturesResources.PAYMENT_FAILED_MESSAGE), null);

                    } else if (!"iap_buy_product_cancelled".equals(error.getCode())) {
                        alertManager.showAlertWithOKButton(resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_TITLE), resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_UNEXPECTED_ERROR_MESSAGE), null);
                    }
                }
            });

        } else {

            // If for some reason the product has not been loaded, the user will not be able to buy it
            this.alertManager.showAlertWithOKButton(resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_TITLE), resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_PRODUCT_NOT_FOUND), null);
        }
    }

    /**
     * Closing this alert always navigates back.
     */
    private void showFailedToLoadProductsAlert() {
        this.alertManager.showAlertWithOKButton(resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_TITLE), resourceManager.getString(UnlockProFeaturesResources.BUY_FAILED_TO_LOAD_PRODUCT), new AlertWithOkButtonControl.OnCloseListener() {
            @Override
            public void handleClose() {
                // Go back. The user will not be able to buy any products anyway.
                navigationManager.navigateBack(null);
            }
        });
    }

    /**
     * If both subscriptions are purchased, the one with the later date wins and a tie gives PRO;
     * e.g. PRO at 1000 and PRO S at 2000 returns PRO S. If only one is purchased, that one is
     * returned; if none, null.
     */
    private IAPProduct currentBoughtProduct()
    {
        return this.proProductAlreadyPurchased && this.prosProductAlreadyPurchased ? this.proProductPurchasedDate < this.prosProductPurchaseDate ? this.prosIAPProductToUse : this.proIAPProductToUse : this.proProductAlreadyPurchased ? this.proIAPProductToUse : this.prosProductAlreadyPurchased ? this.prosIAPProductToUse : null;
    }

    /**
     * Receives the single product chosen by loadIAPProductInformation; null counts as success.
     */
    private interface IAPProductInfoLoadedCallback {
        void handleSuccess(IAPProduct iapProduct);

        void handleFailure(OndagoError error);
    }

    /**
     * Ends a setup step; a null error means the step succeeded.
     */
    private interface DoneCallback {
        void handleDone(OndagoError error);
    }

    /**
     * The view calls these when the user opens the terms-of-use or privacy links.
     */
    public interface UnlockProFeaturesViewListener {
        void handleNavigateToTermsOfUse();

        void handleNavigateToPrivacyPolicy();
    }

    /**
     * The screen's controls as seen by the controller; each accessor is called repeatedly, so it
     * is expected to return the same control every time.
     */
    public interface UnlockProFeaturesView {
        LabelControl messageLabel();

        LoadingIndicatorControl loadingIndicator();

        GroupControl selectProductsGroup();

        LabelControl chooseSubscriptionLabel();

        ButtonControl selectProButton();

        ButtonControl selectProSButton();

        LabelControl alreadySubscribedProLabel();

        LabelControl alreadySubscribedProSLabel();

        ButtonControl buyButton();

        ButtonControl manageSubscriptionButton();

        ButtonControl backButton();

        void setListener(UnlockProFeaturesViewListener listener);

        /**
         * A null url means no details page is available for the product.
         */
        void reloadContent(Product product, String url);
    }
}
