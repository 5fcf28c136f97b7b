/*
 * Drives the screen for a single map bundle. It loads the bundle, looking it up locally first and
 * then in a refreshed remote list, and fills in the title, icon, description, the maps list and an
 * optional booking button. It then chooses which download, price, update, contribution,
 * not-available or delete controls to show from the install state and the in-app purchase lookup.
 * User actions end in buyMapBundle, downloadMapBundle or updateMapBundle, which all report through
 * the shared installActionCallback. A success reloads the whole screen with loadData, and a
 * failure redraws the controls with refreshUI and shows an error for the step that failed. The
 * fields mapBundle, activeProduct and purchased carry state between the asynchronous callbacks,
 * and setup must be called before anything else, because it registers the tabs and starts the
 * first load.
 */
package com.raldelio.ondagocommon.application.catalog.bundledetail;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.application.resource.catalog.bundledetail.MapBundleDetailResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.iap.IAPProduct;
import com.raldelio.ondagocommon.model.BookingConfiguration;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.ProgressIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.WebControl;

import java.util.List;

/**
 * Presenter with no widgets of its own: every visible change goes through the MapBundleDetailView
 * passed in, and the services it needs are injected through the constructor.
 */
public class MapBundleDetailController {

    /**
     * The two tab ids are used both to create the tabs and to test the selection; the tab listener
     * treats any id other than this one as the information tab.
     */
    private static final String AVAILABLE_MAPS_TAB_ID = "available_maps";
    private static final String INFORMATION_TAB_ID = "information";

    private final MapBundleDetailView view;

    private final MapBundleDatasource mapBundleDatasource;

    private final MapBundleItemDatasource mapBundleItemDatasource;

    private final MapBundleInstaller mapBundleInstaller;

    private final IAPManager iapManager;

    private final AsyncManager asyncManager;

    private final ResourceManager resourceManager;

    private final SettingsManager settingsManager;

    private final Environment environment;

    private final NavigationManager navigationManager;

    private final GenericBitmapFactory bitmapFactory;

    private final FileManager fileManager;

    private final BookingService bookingService;

    private final AnalyticsManager analyticsManager;

    /**
     * In this class it is read only for isSkipMapDownloadDialog, which decides whether
     * showDownloadDisclosure asks for confirmation.
     */
    private ApplicationConfiguration appConfig;

    /**
     * The bundle on screen. loadData sets it to null before each load, and a successful install or
     * update replaces it with the instance the installer returns. refreshUI and
     * prepareDownloadButton read it without a null check, so they assume a load has succeeded.
     */
    private MapBundle mapBundle;

    /**
     * First accepted in-app product for the bundle. When it is non-null, the download button shows
     * the formatted price and a click on it buys instead of downloading directly.
     */
    private IAPProduct activeProduct;

    /**
     * True only when the purchase lookup returned a record whose isValid is true; a purchased
     * bundle is then downloaded without going through buyMapBundle again.
     */
    private boolean purchased;

    /**
     * Raised while the bundle's items are loading, so that switching to the maps tab mid-load
     * shows the list spinner again.
     */
    private boolean currentlyLoadingMapBundleItems;

    /**
     * Shared sink for the buy, download and update flows, all drawn on the one install progress
     * indicator. It remembers the last step reported so a failure can be blamed on the step in
     * progress. For example, a buy that succeeds moves the step to DOWNLOAD, so an installer
     * failure at that point shows the "unable to download" message.
     */
    private InstallActionCallback installActionCallback = new InstallActionCallback() {

        private InstallActionStep currentStep;

        @Override
        public void handleStep(InstallActionStep step) {
            currentStep = step;

            // Every step restarts the bar at 0, so a download that ended at 1.0 is followed by an
            // install phase that starts again from empty.
            view.installProgressIndicator().show(true);
            if (step == InstallActionStep.BUY) {
                view.installProgressIndicator().setMessage(resourceManager.getString(MapBundleDetailResources.STEP_BUY));
                view.installProgressIndicator().setProgress(0);
            } else if (step == InstallActionStep.DOWNLOAD) {
                view.installProgressIndicator().setMessage(resourceManager.getString(MapBundleDetailResources.STEP_DOWNLOAD));
                view.installProgressIndicator().setProgress(0);
            } else if (step == InstallActionStep.INSTALL) {
                view.installProgressIndicator().setMessage(resourceManager.getString(MapBundleDetailResources.STEP_INSTALL));
                view.installProgressIndicator().setProgress(0);
            }
        }

        @Override
        public void handleProgress(float progress) {
            // Download progress arrives as a 0 to 1 fraction computed in the installer callbacks;
            // installation progress is forwarded exactly as the installer reports it.
            view.installProgressIndicator().setProgress(progress);
        }

        @Override
        public void handleSuccess() {
            handleInstallSuccess();
        }

        @Override
        public void handleFailure(OndagoError error) {
            // The step is not passed in by the caller; it comes from the last handleStep call.
            handleInstallFailure(currentStep, error);
        }
    };

    /**
     * Only stores its collaborators and does no loading; setup must follow before the screen shows
     * anything.
     */
    public MapBundleDetailController(MapBundleDetailView view,
                                     MapBundleDatasource mapBundleDatasource,
                                     MapBundleItemDatasource mapBundleItemDatasource,
                                     MapBundleInstaller mapBundleInstaller,
                                     IAPManager iapManager,
                                     AsyncManager asyncManager,
                                     ResourceManager resourceManager,
                                     SettingsManager settingsManager,
                                     Environment environment,
                                     NavigationManager navigationManager,
                                     GenericBitmapFactory bitmapFactory,
                                     FileManager fileManager,
                                     BookingService bookingService,
                                     AnalyticsManager analyticsManager,
                                     ApplicationConfiguration appConfig) {
        this.view = view;

        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
        this.mapBundleInstaller = mapBundleInstaller;
        this.iapManager = iapManager;
        this.asyncManager = asyncManager;
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
        this.environment = environment;
        this.navigationManager = navigationManager;
        this.bitmapFactory = bitmapFactory;
        this.fileManager = fileManager;
        this.bookingService = bookingService;
        this.analyticsManager = analyticsManager;
        this.appConfig = appConfig;
    }

    /**
     * Puts the view into a neutral state, with the bundle-specific controls hidden and the
     * description set to open links in the internal browser. It then registers the two tabs with
     * their change listener and starts loading the bundle with the given id.
     */
    public void setup(final String mapBundleId) {
        this.view.reset();
        // With a null product this always takes the no-contribution branch, which hides every
        // contribution control until the purchase lookup decides otherwise.
        this.prepareContributionSection(null);
        this.view.mapBundleTitle().setText(null);
        this.view.downloadButtonLoadingIndicator().hide(false);
        this.view.mapsListLoadingIndicator().hide(false);
        this.view.downloadAndContributeIcon().hide(false);
        this.view.downloadAndContributeLabel().hide(false);
        this.view.byContributingYouHelpLabel().hide(false);
        this.view.contributionSummaryLabel().hide(false);
        this.view.bookingButton().hide(false);
        // Kept hidden with no title until prepareDownloadButton or
        // prepareDownloadSectionForNotAvailableMapBundle decides what it should show.
        this.view.downloadButton().hide(true);
        this.view.downloadButton().setTitle(null);
        this.view.downloadNotAvailableLabel().hide(true);
        this.view.downloadWithoutContributingButton().hide(false);
        this.view.contributionDescriptionButton().hide(false);
        this.view.deleteButton().hide(false);
        this.view.mapBundleDescriptionText().setTarget(WebControl.Target.InternalBrowser);

        // The text is set once here; only its visibility changes later, when a tab is selected.
        this.view.youMustFirstDownloadLabel().setText(this.resourceManager.getString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_MAPS_BEFORE_OPENING));
        this.view.youMustFirstDownloadLabel().hide(false);

        final TabControl.Tab availableMapsTab = new TabControl.Tab(AVAILABLE_MAPS_TAB_ID, this.resourceManager.getString(MapBundleDetailResources.AVAILABLE_MAPS_TAB_TITLE));
        final TabControl.Tab informationTab = new TabControl.Tab(INFORMATION_TAB_ID, this.resourceManager.getString(MapBundleDetailResources.INFORMATION_TAB_TITLE));

        this.view.tabs().addTab(availableMapsTab);
        this.view.tabs().addTab(informationTab);
        // User tab switches go through the same select methods the controller calls itself, so the
        // list, description and label visibility stay consistent either way.
        this.view.tabs().addOnSelectedTabChangeListener(new TabControl.OnSelectedTabChangedListener() {
            @Override
            public void onSelectedTabChanged(TabControl.Tab selectedTab) {
                if (selectedTab.getId().equals(AVAILABLE_MAPS_TAB_ID)) {
                    selectAvailableMapsTab();
                } else {
                    selectInformationsTab();
                }
            }
        });

        // Must come after the tabs are added, because loadData reads the currently selected tab to
        // decide whether to show the list spinner.
        this.loadData(mapBundleId);
    }

    /**
     * Resolves the bundle by id and hands it to prepareMapBundle. A local miss falls back to
     * refreshing the remote list and searching it, and every failure path ends in
     * handleLoadingError. It is also the reload used after a successful install and after a
     * delete, so it must rebuild the whole screen from the bundle alone.
     */
    private void loadData(final String mapBundleId) {
        this.view.generalLoadingIndicator().show(true);
        // The list spinner is shown only when the maps tab is current, so it never appears over
        // the description.
        if (AVAILABLE_MAPS_TAB_ID.equals(this.view.tabs().getSelectedTab().getId())) {
            this.view.mapsListLoadingIndicator().show(true);
        } else {
            this.view.mapsListLoadingIndicator().hide(true);
        }

        // While the reload runs, the row and button handlers test mapBundle for null and ignore
        // taps, so clearing it here blocks actions on a stale bundle.
        this.mapBundle = null;

        // The lookup runs in a task given to the async manager, so prepareMapBundle posts its
        // widget work with executeOnMainThread rather than touching the view directly.
        this.asyncManager.executeOnce(new AsyncManagerTask() {

            @Override
            protected void doExecute() {
                mapBundleDatasource.loadSingleMapBundleById(mapBundleId, true, new MapBundleDatasource.MapBundleDatasourceCallback() {
                    @Override
                    public void handleSuccess(MapBundle mapBundle) {
                        // The field takes the result even when it is null, so the fallback branch
                        // starts from a cleared bundle.
                        MapBundleDetailController.this.mapBundle = mapBundle;
                        if (mapBundle != null) {
                            prepareMapBundle(mapBundleId);
                        } else {
                            // Not found locally: refresh the remote list and look it up again
                            mapBundleDatasource.loadRemoteBundlesList(false, false, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
                                @Override
                                public void handleSuccess(List<MapBundle> mapBundles) {
                                    // Still null after the refresh (unknown, or locked by an
                                    // access code): ends like any failed load.
                                    MapBundleDetailController.this.mapBundle = mapBundleDatasource.findMapBundleById(mapBundleId);
                                    if (MapBundleDetailController.this.mapBundle == null) {
                                        handleLoadingError();
                                    } else {
                                        prepareMapBundle(mapBundleId);
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    handleLoadingError();
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        handleLoadingError();
                    }
                });
            }
        });
    }

    /**
     * Ends a failed load: it hides the spinner and shows an error whose dismissal navigates back,
     * because the screen has nothing to display.
     */
    private void handleLoadingError() {
        this.view.generalLoadingIndicator().hide(true);
        this.view.errorAlert().setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
            @Override
            public void handleClose() {
                // The listener removes itself before navigating, because the same error alert is
                // reused for item, purchase and install errors, which must not leave the screen
                // when closed.
                view.errorAlert().setOnCloseListener(null);
                navigationManager.navigateBack(null);
            }
        });
        this.view.errorAlert().show(
                this.resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE),
                this.resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_LOAD_MAP_DESCRIPTION));
    }

    /**
     * Starts three parts of the work: widget setup and the purchase lookup posted to the main
     * thread, the item list load, and, when the bundle has a publisher, the booking configuration
     * load. Only the first touches the tab choice.
     */
    private void prepareMapBundle(final String mapBundleId) {
        if (this.mapBundle != null) {
            // The install flag is read before posting, so the tab chosen in the posted runnable
            // reflects the state when the bundle was loaded.
            final boolean isBundleInstalled = this.mapBundle.isInstalled();
            this.asyncManager.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    prepareUIForMapBundle();

                    loadInAppPurchaseInformation();

                    if (isBundleInstalled) {
                        selectAvailableMapsTab();
                    } else {
                        selectInformationsTab();
                    }

                    view.generalLoadingIndicator().hide(true);
                }
            });
            // Raised before the request is issued, so a tab switch that happens before the
            // callback still shows the list spinner.
            currentlyLoadingMapBundleItems = true;
            mapBundleItemDatasource.loadItemsForBundle(mapBundle, !mapBundle.isInstalled(), new MapBundleItemDatasource.MapBundleItemDatasourceCallback() {
                @Override
                public void handleSuccess(List<MapBundleItem> items) {
                    // The list is filled before the loading flag is lowered, so a maps-tab switch
                    // in between still sees the spinner.
                    prepareMapsList(items);
                    currentlyLoadingMapBundleItems = false;
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            view.mapsListLoadingIndicator().forceHide(true);
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // The flag is lowered on failure too; otherwise each later visit to the maps
                    // tab would show a spinner that nothing hides.
                    currentlyLoadingMapBundleItems = false;
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            view.mapsListLoadingIndicator().forceHide(true);
                            view.errorAlert().show(
                                    resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE),
                                    resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_LOAD_MAP_DESCRIPTION));
                        }
                    });
                }
            });

            // Without a publisher id the booking button keeps the hidden state it was given in
            // setup.
            if (this.mapBundle.getPublisherId() != null) {
                this.bookingService.loadReservotronBookingConfigurationForPublisher(this.mapBundle.getPublisherId(), new BaseOndagoAPIService.ReadCallback<BookingConfiguration>() {
                    @Override
                    public void handleSuccess(final BookingConfiguration bookingConfiguration) {
                        // The button appears only when the configuration and its service URL both
                        // exist and its label resolves to a string. If the label does not resolve,
                        // nothing is changed and the button stays as setup left it.
                        if (bookingConfiguration != null && bookingConfiguration.getServiceUrl() != null) {
                            final String bookingButtonTitle = resourceManager.getString(bookingConfiguration.getInAppButtonLabel());
                            if (bookingButtonTitle != null) {
                                view.bookingButton().setTitle(bookingButtonTitle);
                                view.bookingButton().setClickListener(new ButtonControl.OnClickListener() {
                                    @Override
                                    public void onClick(ButtonControl sender) {
                                        // The tap is logged with the bundle id before the booking
                                        // URL is opened.
                                        analyticsManager.logButtonTouched(mapBundleId, null, null, null, "buyYourTicketsButtonTouched");

                                        navigationManager.navigateToURL(bookingConfiguration.getServiceUrl(), false);
                                    }
                                });
                                view.bookingButton().show(false);
                                // The view gets the chance to re-arrange its layout around the
                                // newly visible button.
                                view.setupLayoutForBookingButtonVisible();
                            }
                        } else {
                            view.bookingButton().hide(false);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        view.bookingButton().hide(false);
                    }
                });
            }
        }
    }

    /**
     * Picks the download section variant. An installed bundle skips the store entirely, and a
     * bundle that is neither installed nor downloadable gets the not-available section. A
     * downloadable bundle first has its purchase state checked and, if it has not been bought,
     * loads its product. For example, with no valid purchase and an accepted product whose
     * contribution is enabled and free download allowed, the free-with-contribution section is
     * shown. With no accepted product, the bundle is free only if it is not flagged as having an
     * associated product; otherwise it is shown as not available.
     */
    private void loadInAppPurchaseInformation() {
        if (this.mapBundle != null) {
            if (this.mapBundle.isInstalled()) {
                this.prepareDownloadSectionForAlreadyDownloadedBundle();
            } else if (this.mapBundle.isDownloadable()) {
                // The small spinner covers the store round trips. On the bought path it is cleared
                // later by prepareDownloadButton, which hides it for a bundle that is not
                // installed and is downloadable.
                this.view.downloadButtonLoadingIndicator().show(true);
                this.iapManager.verifyIfProductIsPurchasedForMapBundle(this.mapBundle.getId(), new IAPManager.VerifyIfProductPurchasedCallback() {
                    @Override
                    public void handleSuccess(String mapBundleId, IAPManager.PurchasedProduct purchasedProduct) {
                        // A purchase record that exists but is not valid counts as not bought, and
                        // the bundle goes on to the product lookup.
                        purchased = (purchasedProduct != null && purchasedProduct.isValid());
                        if (purchased) {
                            prepareDownloadSectionForAlreadyBoughtNotDownloadedBundle();
                        } else {
                            iapManager.loadIAPProductForMapBundle(mapBundle.getId(), new IAPManager.LoadIAPProductCallback() {
                                @Override
                                public void handleSuccess(List<IAPProduct> acceptedProducts, List<IAPProduct> availableProducts) {
                                    view.downloadButtonLoadingIndicator().hide(true);
                                    if (acceptedProducts != null && acceptedProducts.size() > 0) {
                                        // Only the first accepted product is kept; it drives both
                                        // the price title and the buy action.
                                        activeProduct = acceptedProducts.get(0);
                                        final PurchasableProduct purchasableProduct = activeProduct.getProduct();
                                        if (purchasableProduct.isContributionEnabled()) {
                                            if (purchasableProduct.isFreeDownloadAllowed()) {
                                                prepareDownloadSectionForFreeWithContributionBundle(purchasableProduct);
                                            } else {
                                                prepareDownloadSectionForPayingWithContributionNoFreeBundle(purchasableProduct);
                                            }
                                        } else {
                                            prepareDownloadSectionForPayingNoContributionBundle();
                                        }
                                    } else {
                                        // If the bundle is flagged as having a product but none
                                        // was accepted, it cannot be bought right now, so it is
                                        // shown as not available rather than as free.
                                        if (mapBundle.isHasAssociatedProduct()) {
                                            prepareDownloadSectionForNotAvailableMapBundle();
                                        } else {
                                            prepareDownloadSectionForFreeNoContributionBundle();
                                        }
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    view.downloadButtonLoadingIndicator().hide(true);
                                    if (!error.equals("iap_buy_product_cancelled")) {
                                        view.errorAlert().show(
                                                resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE),
                                                resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_BUY));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        view.downloadButtonLoadingIndicator().hide(true);
                        if (!error.equals("iap_buy_product_cancelled")) {
                            view.errorAlert().show(
                                    resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE),
                                    resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_BUY));
                        }
                    }
                });
            } else if (this.mapBundle != null && !this.mapBundle.isInstalled()) {
                // Map bundle not available for download
                this.prepareDownloadSectionForNotAvailableMapBundle();
            }
        }
    }

    /**
     * Redraws the controls after a failed install from the cached state alone, with no new load or
     * store call. It uses the purchased flag and activeProduct from the last lookup, and it needs
     * mapBundle to be non-null.
     */
    private void refreshUI() {
        if (this.mapBundle.isInstalled()) {
            this.view.setupLayoutForInstalledMapBundle();
            this.selectAvailableMapsTab();
            this.prepareDownloadSectionForAlreadyDownloadedBundle();
        } else {
            this.view.setupLayoutForNotInstalledMapBundle();
            this.selectInformationsTab();
            if (this.purchased) {
                this.prepareDownloadSectionForAlreadyBoughtNotDownloadedBundle();
            } else {
                // For a bundle that was not bought, only the contribution block is rebuilt here,
                // from the cached product; the download and delete buttons are rebuilt just below.
                this.prepareContributionSection(this.activeProduct != null ? this.activeProduct.getProduct() : null);
            }
        }
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        // No store request is made on this path, so the button spinner is cleared directly.
        this.view.downloadButtonLoadingIndicator().hide(false);
    }

    /**
     * Sets up the maps list. Tapping a row opens the map if the bundle is installed, offers to get
     * the bundle first if it is downloadable, and otherwise explains that it cannot be downloaded
     * yet. Each row shows the map's localized name and, when one exists, its banner decoded from
     * base64.
     */
    private void prepareMapsList(List<MapBundleItem> mapBundleItems) {
        this.view.mapsList().setOnRowSelectedListener(new ListControl.OnRowSelectedListener() {
            @Override
            public void handleRowSelected(int selectedIndex, Object selectedObject) {
                // A null bundle means a reload is in progress, so the tap is ignored.
                if (selectedObject != null && mapBundle != null) {
                    if (mapBundle.isInstalled()) {
                        final MapBundleItem mapBundleItem = (MapBundleItem) selectedObject;
                        navigationManager.navigateTo(mapBundle.getId(), mapBundleItem.getId(), null, null);
                    } else if (mapBundle.isDownloadable()) {
                        view.downloadNowConfirmationAlert().reset();
                        view.downloadNowConfirmationAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                            @Override
                            public void onCloseWithPositiveActionButton() {
                                // The bundle is bought only when a product exists and has not been
                                // purchased; a purchased or free bundle goes straight to the
                                // download.
                                if (activeProduct != null && !purchased) {
                                    buyMapBundle(installActionCallback);
                                } else {
                                    downloadMapBundle(installActionCallback);
                                }
                            }

                            @Override
                            public void onCloseWithCancelButton() {
                            }

                            @Override
                            public void onCloseWithNeutralActionButton() {
                            }
                        });

                        final String downloadNowTitle;

                        // The confirmation button shows the formatted price when there is a
                        // product and the free wording otherwise, matching the action that the
                        // positive button will take.
                        if (activeProduct != null) {
                            downloadNowTitle = resourceManager.getFormattedString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_DOWNLOAD_NOW_PURCHASE_BUTTON, resourceManager.formatPrice(activeProduct, false));
                        } else {
                            downloadNowTitle = resourceManager.getString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_DOWNLOAD_NOW_FREE_BUTTON);
                        }

                        view.downloadNowConfirmationAlert().show(
                                resourceManager.getString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_MAPS_TITLE),
                                resourceManager.getString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_MAPS_MESSAGE),
                                downloadNowTitle,
                                resourceManager.getString(MapBundleDetailResources.YOU_MUST_FIRST_DOWNLOAD_LATER_BUTTON));
                    } else {
                        view.errorAlert().show(
                                resourceManager.getString(MapBundleDetailResources.YOU_CANNOT_DOWNLOAD_THIS_MAP_FOR_THE_MOMENT_TITLE),
                                resourceManager.getString(MapBundleDetailResources.YOU_CANNOT_DOWNLOAD_THIS_MAP_FOR_THE_MOMENT_MESSAGE));
                    }
                }
            }
        });

        this.view.mapsList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<MapBundleItem>() {
            @Override
            public ListControl.ListControlCellController<MapBundleItem, MapListControlCell> chooseController(final MapBundleItem mapBundleItem) {
                return new ListControl.ListControlCellController<MapBundleItem, MapListControlCell>() {
                    @Override
                    public void update(MapListControlCell row, MapBundleItem mapBundleItem) {
                        GenericBitmap mapBannerIamge = null;
                        row.openMapLabel().setText(resourceManager.getString(MapBundleDetailResources.OPEN_MAP_LABEL));
                        final String mapName = mapBundleItem.getName().get(settingsManager.getContentDisplayLanguage());
                        // The localized banner map takes precedence. If it exists but has no entry
                        // for the display language, no banner is shown, even when a plain banner
                        // exists, because of the else-if.
                        if (mapBundleItem.getMapBannerI18N() != null) {
                            if (mapBundleItem.getMapBannerI18N().get(settingsManager.getContentDisplayLanguage()) != null) {
                                // Only the "2x" variant is decoded, in both branches.
                                final String mapBannerBase64 = mapBundleItem.getMapBannerI18N().get(settingsManager.getContentDisplayLanguage()).get("2x");
                                mapBannerIamge = bitmapFactory.createFromBase64String(mapBannerBase64);
                            }
                        } else if (mapBundleItem.getMapBannerBase64() != null) {
                            final String mapBannerBase64 = mapBundleItem.getMapBannerBase64().get("2x");
                            mapBannerIamge = bitmapFactory.createFromBase64String(mapBannerBase64);
                        }

                        row.mapNameLabel().setText(mapName);
                        // Without a decoded banner the image source is left as it was.
                        if (mapBannerIamge != null) {
                            row.mapBannerImage().setSource(mapBannerIamge);
                        }
                    }
                };
            }
        });
        this.view.mapsList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<MapBundleItem>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(MapBundleItem mapBundleItem, List<ListControl.ListControlCellDefinition> cellDefinitions) {
                // Every item uses the first cell definition the list offers.
                return cellDefinitions.get(0);
            }
        });

        this.view.mapsList().setData(mapBundleItems);
    }

    /**
     * Fills in the header and the description. An installed bundle gets its icon from the locally
     * stored file and the installed layout; any other bundle gets the remote "2x" icon and the
     * not-installed layout. If it is not installed and has no icon URLs, neither layout is applied
     * here.
     */
    private void prepareUIForMapBundle() {
        if (this.mapBundle != null) {
            if (this.mapBundle.isInstalled()) {
                this.view.mapBundleIcon().setSource(this.bitmapFactory.createFromBytes(this.fileManager.loadInstalledMapBundleIcon(this.mapBundle), 1));
                this.view.setupLayoutForInstalledMapBundle();
            } else if (this.mapBundle.getIconImageUrl() != null) {
                final NetworkUrl networkUrl = this.mapBundle.getIconImageUrl().get("2x");
                if (networkUrl != null) {
                    this.view.mapBundleIcon().setSource(networkUrl, null);
                }
                this.view.setupLayoutForNotInstalledMapBundle();
            }

            this.view.mapBundleTitle().setText(this.mapBundle.getName().get(settingsManager.getContentDisplayLanguage()));
            this.view.mapBundleDescriptionText().setBackgroundColor("#EDEDED");
            // The HTML description wins over the plain text, and the resource message is the
            // fallback when neither exists. The entry is picked by the content display language.
            if (this.mapBundle.getHtmlDescription() != null) {
                final String htmlDescription = this.mapBundle.getHtmlDescription().get(settingsManager.getContentDisplayLanguage());
                this.view.mapBundleDescriptionText().setPartialHTML(htmlDescription);
            } else if (this.mapBundle.getTextDescription() != null) {
                final String textDescription = this.mapBundle.getTextDescription().get(settingsManager.getContentDisplayLanguage());
                this.view.mapBundleDescriptionText().setPlainText(textDescription);
            } else {
                this.view.mapBundleDescriptionText().setPlainText(this.resourceManager.getString(MapBundleDetailResources.NO_MAP_BUNDLE_DESCRIPTION_AVAILABLE));
            }

            if (this.mapBundle.isInstalled()) {
                this.selectAvailableMapsTab();
            } else {
                this.selectInformationsTab();
            }
        }
    }

    /**
     * This and the variants below all rebuild the download and delete buttons and the contribution
     * block. They differ only in whether a product is passed to prepareContributionSection.
     */
    private void prepareDownloadSectionForAlreadyDownloadedBundle() {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(null);
    }

    private void prepareDownloadSectionForAlreadyBoughtNotDownloadedBundle() {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(null);
    }

    private void prepareDownloadSectionForFreeNoContributionBundle() {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(null);
    }

    private void prepareDownloadSectionForPayingNoContributionBundle() {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(null);
    }

    /**
     * Passing the product does not force the contribution block: prepareContributionSection still
     * requires the bundle to be loaded and not installed, and contribution to be enabled.
     */
    private void prepareDownloadSectionForPayingWithContributionNoFreeBundle(final PurchasableProduct purchasableProduct) {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(purchasableProduct);
    }

    private void prepareDownloadSectionForFreeWithContributionBundle(final PurchasableProduct purchasableProduct) {
        this.prepareDownloadButton();
        this.prepareDeleteButton();
        this.prepareContributionSection(purchasableProduct);
    }

    /**
     * Unlike the other variants, it sets no download click listener; it hides both buttons and
     * shows the not-available label instead.
     */
    private void prepareDownloadSectionForNotAvailableMapBundle() {
        this.view.downloadButton().hide(false);
        this.view.deleteButton().hide(false);
        this.prepareContributionSection(null);

        this.view.downloadNotAvailableLabel().setText(this.resourceManager.getString(MapBundleDetailResources.NOT_AVAILABLE_FOR_DOWNLOAD));
        this.view.downloadNotAvailableLabel().show(true);
    }

    /**
     * Shows the contribution block only when a bundle is loaded and not installed and the product
     * has contribution enabled. Inside it, the icon, the summary labels, the
     * download-without-contributing button and the details button each appear only when their
     * product data is present. Any other input, including a null product, hides every contribution
     * control and applies the no-contribution layout.
     */
    private void prepareContributionSection(final PurchasableProduct purchasableProduct) {
        if (this.mapBundle != null && !this.mapBundle.isInstalled() && purchasableProduct != null && purchasableProduct.isContributionEnabled()) {
            // The language is read once and captured by the click listeners below, so links opened
            // later follow the language in effect when the section was built.
            final String locale = this.settingsManager.getContentDisplayLanguage();
            this.view.setupLayoutForContributions();
            if (purchasableProduct.getContributionIconUrl() != null) {
                this.view.setupLayoutForContributionIcon();
                this.view.downloadAndContributeIcon().show(false);
                this.view.downloadAndContributeIcon().setSource(purchasableProduct.getContributionIconUrl().get(locale), null);
            } else {
                this.view.setupLayoutForNoContributionIcon();
                this.view.downloadAndContributeIcon().hide(false);
            }

            if (purchasableProduct.getContributionSummary() != null) {
                this.view.downloadAndContributeLabel().show(false);
                this.view.downloadAndContributeLabel().setText(this.resourceManager.getString(MapBundleDetailResources.DOWNLOAD_AND_CONTRIBUTE));
                this.view.byContributingYouHelpLabel().show(false);
                this.view.byContributingYouHelpLabel().setText(this.resourceManager.getString(MapBundleDetailResources.BY_CONTRIBUTING_YOU_SUPPORT));
                this.view.contributionSummaryLabel().show(false);
                this.view.contributionSummaryLabel().setText(purchasableProduct.getContributionSummary().get(locale));
            } else {
                this.view.downloadAndContributeLabel().hide(false);
                this.view.byContributingYouHelpLabel().hide(false);
                this.view.contributionSummaryLabel().hide(false);
            }

            // Download without contributing bypasses the purchase and calls downloadMapBundle
            // directly.
            if (purchasableProduct.isFreeDownloadAllowed()) {
                this.view.downloadWithoutContributingButton().show(false);
                this.view.downloadWithoutContributingButton().setTitle(this.resourceManager.getString(MapBundleDetailResources.DOWNLOAD_WITHOUT_CONTRIBUTING));
                this.view.downloadWithoutContributingButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl sender) {
                        if (mapBundle != null) {
                            downloadMapBundle(installActionCallback);
                        }
                    }
                });
            } else {
                this.view.downloadWithoutContributingButton().hide(false);
            }

            if (purchasableProduct.getContributionUrl() != null || purchasableProduct.getContributionHtml() != null) {
                this.view.contributionDescriptionButton().setTitle(this.resourceManager.getString(MapBundleDetailResources.CONTRIBUTION_DETAILS));
                this.view.contributionDescriptionButton().show(false);
                this.view.contributionDescriptionButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl sender) {
                        // A contribution URL takes precedence over the HTML. If the URL map has no
                        // entry for the captured language, the tap does nothing.
                        if (purchasableProduct.getContributionUrl() != null) {
                            final NetworkUrl contributionUrl = purchasableProduct.getContributionUrl().get(locale);
                            if (contributionUrl != null) {
                                navigationManager.navigateToURL(contributionUrl);
                            }
                        } else if (purchasableProduct.getContributionHtml() != null) {
                            final String html = purchasableProduct.getContributionHtml().get(locale);
                            navigationManager.navigateToWebBrowser(html);
                        }
                    }
                });
            } else {
                this.view.contributionDescriptionButton().hide(false);
            }
        } else {
            this.view.setupLayoutForNoContributions();
            this.view.downloadAndContributeIcon().hide(false);
            this.view.downloadAndContributeLabel().hide(false);
            this.view.byContributingYouHelpLabel().hide(false);
            this.view.contributionSummaryLabel().hide(false);
            this.view.downloadWithoutContributingButton().hide(false);
            this.view.contributionDescriptionButton().hide(false);
        }
    }

    /**
     * Sets the download button's title, its click action and, for a bundle that is not installed,
     * its visibility. An installed bundle shows the update title when either a newer format
     * version or an update is available and is hidden otherwise. A bundle that is not installed
     * shows the price when there is a product, or the plain download title. The click follows the
     * same priority: update, then buy, then access code, then plain download.
     */
    private void prepareDownloadButton() {
        if (this.mapBundle.isInstalled()) {
            if (this.mapBundle.isUpdatedWithNewerFormatVersion()) {
                this.view.downloadButton().setTitle(this.resourceManager.getString(MapBundleDetailResources.UPDATE_BUTTON));
                this.view.downloadButton().show(false);
            } else if (this.mapBundle.isUpdateAvailable()) {
                this.view.downloadButton().setTitle(this.resourceManager.getString(MapBundleDetailResources.UPDATE_BUTTON));
                this.view.downloadButton().show(false);

            } else {
                this.view.downloadButton().hide(false);
            }
        } else {
            // The title is set here, but a bundle that is not installed is only made visible
            // further down, and only if it is downloadable.
            if (this.activeProduct != null) {
                this.view.downloadButton().setTitle(this.resourceManager.formatPrice(this.activeProduct, false));
            } else {
                this.view.downloadButton().setTitle(this.resourceManager.getString(MapBundleDetailResources.DOWNLOAD_BUTTON));
            }
        }
        this.view.downloadButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl sender) {
                if (mapBundle != null) {
                    if (mapBundle.isInstalled()) {
                        if (mapBundle.isUpdatedWithNewerFormatVersion()) {
                            // An update whose format is newer than the app supports sends the user
                            // to the store instead. For example, supported format 3 with a bundle
                            // at format 4 shows the app update alert; with supported format 4 the
                            // update download disclosure is shown.
                            if (environment.supportedFormat() < mapBundle.getFormatVersion()) {
                                view.updateAppAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        navigationManager.navigateToStore();
                                    }

                                    @Override
                                    public void onCloseWithCancelButton() {
                                    }

                                    @Override
                                    public void onCloseWithNeutralActionButton() {
                                    }
                                });
                                view.updateAppAlert().show(
                                        resourceManager.getString(MapBundleDetailResources.APP_UPDATE_REQUIRED_TITLE),
                                        resourceManager.getString(MapBundleDetailResources.APP_UPDATE_REQUIRED_MESSAGE),
                                        resourceManager.getString(MapBundleDetailResources.APP_UPDATE_NOW_BUTTON),
                                        resourceManager.getString(MapBundleDetailResources.APP_UPDATE_LATER));
                            } else {
                                showDownloadDisclosure(true);
                            }
                        } else if (mapBundle.isUpdateAvailable()) {
                            showDownloadDisclosure(true);
                        }
                    } else if (activeProduct != null) {
                        buyMapBundle(installActionCallback);
                    } else if (mapBundle.isLockedWithAccessCodesForDownload()) {
                        view.accessCodesForDownloadAlert().setOnCloseListener(new AlertWithInputControl.OnCloseListener() {
                            @Override
                            public void onClose(String value) {
                                // The code is checked against the bundle itself. A wrong code
                                // shows an error and does not reopen the prompt; the user must tap
                                // download again.
                                if (mapBundle.hasDownloadAccessCode(value)) {
                                    showDownloadDisclosure(false);
                                } else {
                                    view.errorAlert().show(
                                            resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE),
                                            resourceManager.getString(MapBundleDetailResources.ERROR_THE_ENTERED_ACCESS_CODE_IS_INCORRECT));
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        view.accessCodesForDownloadAlert().show(
                                resourceManager.getString(MapBundleDetailResources.PLEASE_ENTER_PROVIDED_ACCESS_CODE_TITLE),
                                resourceManager.getString(MapBundleDetailResources.PLEASE_ENTER_PROVIDED_ACCESS_CODE_MESSAGE),
                                resourceManager.getString(MapBundleDetailResources.ACCESS_CODE_PLACE_HOLDER),
                                null,
                                resourceManager.getString(MapBundleDetailResources.DOWNLOAD_BUTTON),
                                resourceManager.getString(MapBundleDetailResources.CANCEL_BUTTON));
                    } else {
                        showDownloadDisclosure(false);
                    }
                }
            }
        });

        // Shown only for a bundle that is not installed and is downloadable, and the button
        // spinner is cleared along with it.
        if (!this.mapBundle.isInstalled() && this.mapBundle.isDownloadable()) {
            this.view.downloadButton().show(true);
            this.view.downloadButtonLoadingIndicator().hide(false);
        }
    }

    /**
     * Asks the installer for the download size and then either starts at once, when the
     * configuration skips the dialog, or asks for confirmation first. The flag selects update or
     * fresh install.
     */
    private void showDownloadDisclosure(final boolean forUpdate) {
        this.mapBundleInstaller.getInstallDownloadSize(mapBundle, new MapBundleInstaller.MapBundleInstallerDownloadSizeCallback() {
            @Override
            public void handleDownloadSize(long downloadSizeInBytes) {
                if (appConfig.isSkipMapDownloadDialog()) {
                    if (forUpdate) {
                        updateMapBundle(installActionCallback);
                    } else {
                        downloadMapBundle(installActionCallback);
                    }
                } else {
                    view.downloadNowConfirmationAlert().show(
                            resourceManager.getString(MapBundleDetailResources.ASK_FOR_DOWNLOAD_TITLE),
                            resourceManager.getFormattedString(MapBundleDetailResources.ASK_FOR_DOWNLOAD_MESSAGE, Math.round(downloadSizeInBytes / 1000l / 1000l)),
                            resourceManager.getString(MapBundleDetailResources.DOWNLOAD_BUTTON),
                            resourceManager.getString(MapBundleDetailResources.CANCEL_BUTTON));
                    view.downloadNowConfirmationAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton() {
                            if (forUpdate) {
                                updateMapBundle(installActionCallback);
                            } else {
                                downloadMapBundle(installActionCallback);
                            }
                        }

                        @Override
                        public void onCloseWithCancelButton() {

                        }

                        @Override
                        public void onCloseWithNeutralActionButton() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Delete is offered only for an installed bundle with no pending update of either kind; while
     * an update is pending, the update button is shown and delete is hidden.
     */
    private void prepareDeleteButton() {
        if (this.mapBundle != null && this.mapBundle.isInstalled() && !this.mapBundle.isUpdateAvailable() && !this.mapBundle.isUpdatedWithNewerFormatVersion()) {
            this.view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl sender) {
                    view.deleteConfirmationAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            deleteMapBundle();
                        }

                        @Override
                        public void onNo() {

                        }
                    });

                    view.deleteConfirmationAlert().show(
                            resourceManager.getString(MapBundleDetailResources.CONFIRM_DELETION_TITLE),
                            resourceManager.getString(MapBundleDetailResources.CONFIRM_DELETION_MESSAGE));
                }
            });
            this.view.deleteButton().show(false);
        } else {
            this.view.deleteButton().hide(false);
        }
    }

    /**
     * Uninstalls after confirmation. On completion it marks the local copy as not installed and
     * reloads the screen.
     */
    private void deleteMapBundle() {
        this.view.generalLoadingIndicator().show(true);
        this.view.deleteButton().hide(true);
        this.mapBundleInstaller.uninstall(this.mapBundle, new MapBundleInstaller.MapBundleUninstallerCallback() {
            @Override
            public void handleCompleted() {
                mapBundle.setInstalled(false);
                view.generalLoadingIndicator().hide(true);
                // The id is read as the argument before loadData clears the field, so the reload
                // targets the same bundle.
                loadData(mapBundle.getId());
            }
        });
    }

    /**
     * Reports DOWNLOAD at once and INSTALL when the installer starts installing, forwarding
     * progress in between. On success it keeps the bundle the installer returned before
     * signalling, so handleInstallSuccess reloads by that bundle's id.
     */
    private void updateMapBundle(final InstallActionCallback callback) {
        callback.handleStep(InstallActionStep.DOWNLOAD);
        this.mapBundleInstaller.update(this.mapBundle, new MapBundleInstaller.MapBundleInstallerCallback() {
            @Override
            public void handleSuccess(MapBundle mapBundle, boolean hasBeenSkipped) {
                MapBundleDetailController.this.mapBundle = mapBundle;
                callback.handleSuccess();
            }

            @Override
            public void handleStartingInstallation() {
                callback.handleStep(InstallActionStep.INSTALL);
            }

            @Override
            public void handleInstallationProgress(float progress) {
                callback.handleProgress(progress);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }

            @Override
            public void handleDownloadProgress(long bytesDownloaded, long totalBytesToDownload, boolean estimatingSize) {
                // Progress is only sent when the total is known and positive, which avoids
                // dividing by zero; for example, 3,000,000 of 12,000,000 bytes sends 0.25.
                if (totalBytesToDownload > 0) {
                    callback.handleProgress((float) bytesDownloaded / (float) totalBytesToDownload);
                }
            }
        });
    }

    /**
     * Does nothing without a product, and no step is reported in that case. A successful purchase
     * continues into downloadMapBundle with the same callback, so the one progress indicator moves
     * from BUY to DOWNLOAD to INSTALL.
     */
    private void buyMapBundle(final InstallActionCallback callback) {
        if (this.activeProduct != null) {
            callback.handleStep(InstallActionStep.BUY);
            this.iapManager.buyProduct(this.activeProduct, null, new IAPManager.BuyProductCallback() {
                @Override
                public void handleSuccess(IAPProduct product) {
                    // Only a non-null product continues to the download.
                    if (product != null) {
                        downloadMapBundle(callback);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }

                @Override
                public void handleTransactionInProgress() {
                }
            });
        }
    }

    /**
     * Same reporting as updateMapBundle, but it starts a fresh install through the installer.
     */
    private void downloadMapBundle(final InstallActionCallback callback) {
        callback.handleStep(InstallActionStep.DOWNLOAD);
        this.mapBundleInstaller.install(this.mapBundle, new MapBundleInstaller.MapBundleInstallerCallback() {
            @Override
            public void handleSuccess(MapBundle mapBundle, boolean hasBeenSkipped) {
                MapBundleDetailController.this.mapBundle = mapBundle;
                callback.handleSuccess();
            }

            @Override
            public void handleStartingInstallation() {
                callback.handleStep(InstallActionStep.INSTALL);
            }

            @Override
            public void handleInstallationProgress(float progress) {
                callback.handleProgress(progress);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }

            @Override
            public void handleDownloadProgress(long bytesDownloaded, long totalBytesToDownload, boolean estimatingSize) {
                // Same guard as for updates: a total of zero or less sends no progress.
                if (totalBytesToDownload > 0) {
                    callback.handleProgress((float) bytesDownloaded / (float) totalBytesToDownload);
                }
            }
        });
    }

    /**
     * Besides selecting the tab, it hides the description and shows the list. The download-first
     * label is shown whenever the bundle is not known to be installed, including while it is null.
     * The list spinner is brought back if the items are still loading.
     */
    private void selectAvailableMapsTab() {
        this.view.tabs().selectTab(AVAILABLE_MAPS_TAB_ID);
        this.view.mapBundleDescriptionText().hide(true);
        this.view.mapsList().show(true);
        if (this.mapBundle != null && this.mapBundle.isInstalled()) {
            this.view.youMustFirstDownloadLabel().hide(false);
        } else {
            this.view.youMustFirstDownloadLabel().show(false);
        }
        if (currentlyLoadingMapBundleItems) {
            this.view.mapsListLoadingIndicator().show(true);
        }
    }

    /**
     * The information tab hides the list, its spinner and the download-first label, and shows the
     * description.
     */
    private void selectInformationsTab() {
        this.view.tabs().selectTab(INFORMATION_TAB_ID);
        this.view.mapBundleDescriptionText().show(true);
        this.view.mapsList().hide(true);
        this.view.mapsListLoadingIndicator().hide(true);
        this.view.youMustFirstDownloadLabel().hide(false);
    }

    /**
     * Reloads the bundle by id so that every section is rebuilt for the newly installed state.
     */
    private void handleInstallSuccess() {
        this.view.installProgressIndicator().hide(true);
        this.loadData(this.mapBundle.getId());
    }

    /**
     * Runs on the main thread: it hides the progress bar, restores the controls from cached state,
     * then shows the message for the failed step. A purchase the user cancelled shows no alert.
     * For example, a cancelled store dialog arrives as step BUY with the cancellation error, so
     * the screen is simply restored.
     */
    private void handleInstallFailure(final InstallActionStep step, final OndagoError error) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.installProgressIndicator().hide(true);
                refreshUI();
                if (step == InstallActionStep.BUY) {
                    if (!OndagoErrors.iapBuyProductCancelled().equals(error)) {
                        view.errorAlert().show(resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE), resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_BUY));
                    }
                } else if (step == InstallActionStep.DOWNLOAD) {
                    view.errorAlert().show(resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE), resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_DOWNLOAD));
                } else if (step == InstallActionStep.INSTALL) {
                    view.errorAlert().show(resourceManager.getString(MapBundleDetailResources.ERROR_OCCURRED_TITLE), resourceManager.getString(MapBundleDetailResources.ERROR_UNABLE_TO_INSTALL));
                }
            }
        });
    }

    /**
     * Phases reported to the progress indicator; the last one reported also chooses the failure
     * message.
     */
    private enum InstallActionStep {

        BUY,
        DOWNLOAD,
        INSTALL

    }

    /**
     * Progress contract between the install flows and the screen: handleStep starts a phase,
     * handleProgress updates it, and handleSuccess or handleFailure ends the flow.
     */
    private interface InstallActionCallback {

        void handleStep(InstallActionStep step);

        void handleProgress(float progress);

        void handleSuccess();

        void handleFailure(OndagoError error);

    }

    /**
     * Contract the platform screen implements: accessors for each control the controller drives,
     * plus layout hooks that let the view rearrange itself when parts appear or disappear.
     */
    public interface MapBundleDetailView {

        ListControl<MapBundleItem> mapsList();

        LoadingIndicatorControl mapsListLoadingIndicator();

        LabelControl mapBundleTitle();

        ImageControl mapBundleIcon();

        WebControl mapBundleDescriptionText();

        TabControl tabs();

        ProgressIndicatorControl installProgressIndicator();

        LoadingIndicatorControl downloadButtonLoadingIndicator();

        LoadingIndicatorControl generalLoadingIndicator();

        ImageControl downloadAndContributeIcon();

        LabelControl downloadAndContributeLabel();

        LabelControl byContributingYouHelpLabel();

        LabelControl contributionSummaryLabel();

        ButtonControl bookingButton();

        ButtonControl downloadButton();

        LabelControl downloadNotAvailableLabel();

        ButtonControl downloadWithoutContributingButton();

        ButtonControl contributionDescriptionButton();

        LabelControl youMustFirstDownloadLabel();

        ButtonControl deleteButton();

        AlertWithButtonsControl downloadNowConfirmationAlert();

        AlertWithInputControl accessCodesForDownloadAlert();

        AlertWithOkButtonControl errorAlert();

        AlertWithButtonsControl updateAppAlert();

        AlertWithYesNoButtonControl deleteConfirmationAlert();

        /**
         * The two contribution icon hooks are called only from prepareContributionSection, when
         * the contribution block is shown with or without an icon.
         */
        void setupLayoutForNoContributionIcon();

        void setupLayoutForContributionIcon();

        void setupLayoutForNoContributions();

        void setupLayoutForContributions();

        /**
         * Called when the header is filled and again by refreshUI, so the view can switch between
         * the installed and the not-installed arrangement.
         */
        void setupLayoutForInstalledMapBundle();

        void setupLayoutForNotInstalledMapBundle();

        void setupLayoutForBookingButtonVisible();

        /**
         * Called first in setup, before the controller hides controls and adds the tabs.
         */
        void reset();

    }
}
