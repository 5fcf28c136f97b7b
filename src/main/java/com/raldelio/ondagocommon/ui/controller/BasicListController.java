/*
 * Drives a generic list screen whose items come from a subclass, tying a passive view to loading,
 * searching, syncing, deleting and navigation. `setup` wires every control and then starts the
 * first load. Each load goes through the subclass's callback-based `loadData` and ends in
 * `applyLoadedData` or `failToLoadData`, both of which redraw the view. A load is started again
 * after a change in network quality, a debounced search edit, a return from a detail or add
 * screen, a delete, a sync-all, or an explicit `reload` or `resume` call. `unsetup` undoes the
 * listener and timer work that `setup` started, and a later `setup` builds the timer again.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.HamburgerMenuController;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SearchControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.raldelio.ondagocommon.utils.TimerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the data, per-item text and images, capability flags and navigation, while
 * this class owns the UI flow. `setup` must run before the view's controls are used, and `unsetup`
 * should run when the screen goes away so the network listener is released.
 */
public abstract class BasicListController<DATA> {

    /**
     * Passive view contract: the controller reaches every widget through these accessors and never
     * keeps its own references to them.
     */
    public interface BasicListView<DATA> {
        void setViewTitle(String title);

        void refresh();
        void dismiss();

        SearchControl searchBar();
        ListControl<DATA> listControl();
        LoadingIndicatorControl loadingIndicator();
        AlertWithOkButtonControl errorAlert();
        ButtonControl hamburgerButton();
        ButtonControl addButton();
        LabelControl emptyListLabel();

        void showHamburgerMenu(HamburgerMenuController hamburgerMenuController);

        void freezeUI();
        void unfreezeUI();
    }

    /**
     * Result of a subclass load; the controller sends success to filtering and display, and
     * failure to the error alert.
     */
    public interface DataLoadedCallback<DATA> {
        void handleSuccess(List<DATA> data);
        void handleFailure(OndagoError error);
    }

    /**
     * Result of a subclass delete; success triggers a reload, and failure shows an alert while the
     * current list stays as it is.
     */
    public interface DataDeletedCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * The debounced search waiting to run; each new edit cancels it and replaces it.
     */
    private TimerTask searchTask = null;
    /**
     * Stays null until the first quality report, so the first report is only recorded and never
     * triggers a reload.
     */
    private NetworkManager.NetworkConnectionQuality lastNetworkConnectionQuality = null;

    /**
     * Registered in `setup` and removed in `unsetup`, so quality reports arrive only while the
     * screen is set up.
     */
    private NetworkManager.NetworkQualityCallback networkQualityCallback = new NetworkManager.NetworkQualityCallback() {
        @Override
        public void handleSuccess(final NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
            // The report may arrive on any thread, so the comparison and reload are moved onto the
            // main thread, where the view may be touched.
            asyncManager.executeOnMainThread(() -> {
                // For example, with reports A, A, B, only the change from A to B reloads.
                // Reloading refilters the list because offline filtering and cell icons depend on
                // connectivity.
                if (lastNetworkConnectionQuality != null && !lastNetworkConnectionQuality.equals(networkConnectionQuality)) {
                    loadData(false);
                    view.refresh();
                }
                lastNetworkConnectionQuality = networkConnectionQuality;
            });

        }

        @Override
        public void handleFailure(OndagoError error) {

        }
    };

    private final BasicListView<DATA> view;
    private final ResourceManager resourceManager;
    private final AssetManager assetManager;
    private final GenericBitmapFactory bitmapFactory;
    private final NetworkManager networkManager;
    private final AsyncManager asyncManager;
    /**
     * Not final because `unsetup` sets it to null and `setup` creates a new one.
     */
    private Timer asyncSearchTimer;
    private final TimerFactory timerFactory;
    private final MapSpecLoaderFactory mapSpecLoaderFactory;
    private final HamburgerMenuController hamburgerMenuController;


    /**
     * Most collaborators are passed straight to the hamburger menu controller rather than being
     * kept on this class.
     */
    public BasicListController(BasicListView<DATA> basicListView,
                               ResourceManager resourceManager,
                               AssetManager assetManager,
                               GenericBitmapFactory bitmapFactory,
                               NetworkManager networkManager,
                               AsyncManager asyncManager,
                               NavigationManager navigationManager,
                               ApplicationConfiguration applicationConfiguration,
                               AnalyticsManager analyticsManager,
                               SettingsManager settingsManager,
                               AccessCodeManager accessCodeManager,
                               FileLocator fileLocator,
                               ActionsManager actionsManager,
                               IAPManager iAPManager,
                               AlertManager alertManager,
                               GPSTracker gpsTracker,
                               TimerFactory timerFactory,
                               BookingService bookingService,
                               FileManager fileManager,
                               Environment environment,
                               MapSpecLoaderFactory mapSpecLoaderFactory) {

        this.view = basicListView;
        this.resourceManager = resourceManager;
        this.assetManager = assetManager;
        this.bitmapFactory = bitmapFactory;
        this.networkManager = networkManager;
        this.asyncManager = asyncManager;
        // A timer is created per controller, recreated after unsetup, and used only for search
        // debouncing.
        this.timerFactory = timerFactory;
        this.asyncSearchTimer = timerFactory.createTimer();
        this.mapSpecLoaderFactory = mapSpecLoaderFactory;

        // Built once per list controller. Its view and listener are attached later through
        // `setupHamburgerMenuController`.
        this.hamburgerMenuController = new HamburgerMenuController(applicationConfiguration,
                null,
                navigationManager,
                analyticsManager,
                settingsManager,
                accessCodeManager,
                fileLocator,
                actionsManager,
                environment,
                resourceManager,
                iAPManager,
                alertManager,
                null,
                null,
                gpsTracker,
                bookingService,
                fileManager);
    }

    /**
     * Subclass fetch; the result comes back through the callback, which may be called later, and
     * the private overload turns it into view updates.
     */
    protected abstract void loadData(DataLoadedCallback<DATA> callback);
    protected abstract void navigateToDetail(DATA data, NavigationManager.NavigationManagerCallback<Void> callback);
    /**
     * Hook that runs only after a successful load started with `initialOpening` true, and only
     * after the list has been filled.
     */
    protected void executeInitialAppearanceAction(List<DATA> data) {}
    protected abstract void navigateToAddNewData(NavigationManager.NavigationManagerCallback<Void> callback);

    /**
     * The result is unboxed in `if` conditions throughout this class, so returning null would
     * throw a `NullPointerException`.
     */
    protected abstract Boolean getDataAvailableOffline(DATA data);

    protected abstract String getDataTitle(DATA data);
    protected abstract String getDataSummary(DATA data);
    protected abstract String getDataIconImageUrl(DATA data);

    protected abstract boolean canAccessHamburgerMenu();
    public abstract boolean canShowIconImage();


    protected abstract TextResource getTitle();
    protected abstract TextResource getEmptyListMessage();
    protected abstract TextResource getErrorLoadingDataMessage(OndagoError error);
    /**
     * Default label for a cell's navigate-to-detail button; subclasses may override it. It is read
     * each time a cell controller is created.
     */
    protected String getNavigateToDetailButtonTitle() {
        return resourceManager.getString(BasicListResources.VIEW_BUTTON);
    }

    public abstract boolean canSyncData();
    public abstract boolean canAddData();
    protected abstract boolean canSignOut();
    protected abstract boolean canSearchList();
    protected abstract boolean canDeleteData();

    protected abstract void deleteData(DATA data, DataDeletedCallback callback);
    protected abstract void syncData(DATA data);

    /**
     * Used only by search filtering in `applyLoadedData`. Its keys and values are what the search
     * text is matched against, and returning null drops the item whenever search is enabled.
     */
    protected abstract JSONMap convertDataToJSON(DATA data);

    /**
     * Wiring happens before `loadData(initialOpening)` so that the first load already filters with
     * the search bar and is drawn into a list that has its cell providers set.
     */
    public void setup(final boolean initialOpening) {
        view.setViewTitle(resourceManager.getString(getTitle()));

        networkManager.addListenerForNetworkQuality(networkQualityCallback);

        // `unsetup` leaves the timer null, so setting up again after teardown needs a fresh timer
        // before any search can be scheduled.
        if (asyncSearchTimer == null) {
            asyncSearchTimer = timerFactory.createTimer();
        }

        if (canSearchList()) {
            view.searchBar().show(false);
            view.searchBar().setOnKeyboardActionButtonPressedListener(new OnKeyboardActionButtonPressedListener() {
                @Override
                public void handleActionButtonPressed() {
                    // The keyboard action button only drops focus; searching itself is driven by
                    // text changes.
                    view.searchBar().setFocus(false);
                }
            });

            view.searchBar().setValueChangedListener(new OnValueChangedListener() {
                @Override
                public void handleValueChanged(String newText) {
                    // Debounce: every edit cancels the pending task and schedules a new one 1000
                    // ms later. Typing "abc" quickly therefore causes one reload, about a second
                    // after the "c".
                    if (searchTask != null) searchTask.cancel();
                    searchTask = new TimerTask() {
                        @Override
                        public void run() {
                            // `TimerTask` runs on the timer's thread, so the reload is sent to the
                            // main thread before it touches the view.
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadData(false);
                                }
                            });
                        }
                    };

                    asyncSearchTimer.schedule(searchTask, 1000);
                }
            });
        } else {
            view.searchBar().hide(false);
        }

        if (canAccessHamburgerMenu()) {
            view.hamburgerButton().show(false);
            hamburgerMenuController.setOfflineMapsAvailable(false);
            view.hamburgerButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // Focus is dropped before the menu opens, but only when a search bar is in
                    // use.
                    if (canSearchList()) {
                        view.searchBar().setFocus(false);
                    }
                    view.showHamburgerMenu(hamburgerMenuController);
                }
            });
        } else {
            view.hamburgerButton().hide(true);
        }


        // Add mode: the button opens the add screen and reloads when the user comes back. When add
        // is allowed it takes priority over sync for this same button.
        if (canAddData()) {
            view.addButton().setImage(bitmapFactory.additionButton());
            view.addButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    navigateToAddNewData(new NavigationManager.NavigationManagerCallback<Void>() {
                        @Override
                        public void handleNavigateBack(Void newData) {
                            loadData(false);
                        }
                    });
                }
            });
            view.addButton().show(false);
        }

        // The same button becomes a sync-all button only when sync is allowed and add is not.
        // Cases: add only gives add, sync only gives sync, both give add, and neither hides the
        // button.
        if (canSyncData() && !canAddData()) {
            view.addButton().setImage(bitmapFactory.syncAllButton());
            // The click listener is attached only if a network connection exists while `setup`
            // runs; the button is shown either way.
            if (networkManager.isAnyNetworkConnectionAvailable()) {
                view.addButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl buttonControl) {
                        // The indicator and the disabled button are undone in `syncAllData`'s
                        // success path.
                        view.loadingIndicator().show(true);
                        view.addButton().disable();
                        syncAllData();
                    }
                });
            }
            view.addButton().show(false);

        }

        if (!canSyncData() && !canAddData()) {
            view.addButton().hide(false);
        }

        // A new cell controller is created for each item the list asks about. It receives the
        // capability flags as they are at that moment, along with callbacks that lead back into
        // this controller.
        view.listControl().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<DATA>() {
            @Override
            public ListControl.ListControlCellController<DATA, ?> chooseController(DATA data) {
                return new BasicListCellController<DATA>(resourceManager, assetManager, bitmapFactory,
                        new BasicListCellController.BaseListCellDataProvider<DATA>() {
                            @Override
                            public String getTitle(DATA data) {
                                return getDataTitle(data);
                            }

                            @Override
                            public String getSummary(DATA data) {
                                return getDataSummary(data);
                            }

                            @Override
                            public void getDisplayImage(final DATA data, BasicListCell cell) {
                                // A null URL leaves the icon image as it was.
                                final String imageUrl = getDataIconImageUrl(data);

                                if (imageUrl == null) {
                                    return;
                                }

                                assetManager.loadAsset(imageUrl, true, false, false, false, true, new AssetManager.AssetLoadedCallback() {
                                    @Override
                                    public void handleSuccess(AssetManager.Asset asset) {
                                        if (asset != null && asset.getBytes() != null) {
                                            GenericBitmap source = bitmapFactory.createFromBytes(asset.getBytes(), 1.0F);
                                            final GenericBitmap resultSource;
                                            // The icon keeps its colours when online or when the
                                            // item is available offline; otherwise it is turned
                                            // grey to mark an item that cannot be opened right
                                            // now.
                                            if (networkManager.isAnyNetworkConnectionAvailable() || getDataAvailableOffline(data)) {
                                                resultSource = source;
                                            } else {
                                                resultSource = bitmapFactory.toGrayScale(source);
                                            }
                                            cell.iconImage().show(false);
                                            cell.iconImage().setSource(resultSource);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(OndagoError ondagoError) {

                                    }
                                });
                            }

                            @Override
                            public void getBadge(final DATA data, final BasicListCell cell) {
                                // The offline badge shows only when the item is stored offline and
                                // a network connection exists; in every other case it is hidden.
                                if (getDataAvailableOffline(data) && networkManager.isAnyNetworkConnectionAvailable()) {
                                    if (getDataAvailableOffline(data) && networkManager.isAnyNetworkConnectionAvailable()) {
                                        cell.iconBadge().show(true);
                                        cell.iconBadge().setSource(bitmapFactory.availableOfflineBadge());
                                    }
                                } else {
                                    cell.iconBadge().hide(false);
                                }
                            }

                            @Override
                            public void getOpenIcon(DATA data, BasicListCell cell) {
                                // With no connection the open control is hidden whatever the
                                // item's offline state.
                                if (!networkManager.isAnyNetworkConnectionAvailable()) {
                                    cell.openLabel().hide(false);
                                } else {
                                    cell.openLabel().show(false);
                                    // Items already available offline get the proceed image. A
                                    // click freezes the cell's buttons for one second and opens
                                    // the detail.
                                    if (getDataAvailableOffline(data)) {
                                        cell.openLabel().setImage(bitmapFactory.proceedButton());
                                        cell.openLabel().setClickListener(new ButtonControl.OnClickListener() {
                                            @Override
                                            public void onClick(ButtonControl buttonControl) {
                                                freezeButtons(1000L, cell);
                                                navigateToDetail(data);
                                            }
                                        });
                                    } else {
                                        // Items not yet offline get the download image. The click
                                        // checks the offline flag again, because an earlier sync
                                        // may have changed it by then.
                                        cell.openLabel().setClickListener(new ButtonControl.OnClickListener() {
                                            @Override
                                            public void onClick(ButtonControl buttonControl) {
                                                if (getDataAvailableOffline(data)) {
                                                    freezeButtons(1000L, cell);
                                                    navigateToDetail(data);
                                                } else {
                                                    // The sync is only started, and the cell is switched
                                                    // straight away to the downloaded look: badge,
                                                    // proceed image and a visible refresh action button.
                                                    syncData(data);
                                                    cell.iconBadge().show(false);
                                                    cell.actionButton().show(false);
                                                    cell.actionButton().setBackgroundColor(Color.BLUE_BUTTON_ENABLED);
                                                    cell.actionButton().setTitle(resourceManager.getString(BasicListResources.REFRESH_BUTTON));
                                                    cell.openLabel().setImage(bitmapFactory.proceedButton());
                                                    cell.iconBadge().setSource(bitmapFactory.availableOfflineBadge());
                                                }

                                            }
                                        });

                                        // The refresh action button stays hidden until the item
                                        // has been downloaded.
                                        cell.actionButton().hide(false);
                                        cell.openLabel().setImage(bitmapFactory.downloadButton());
                                    }
                                }


                            }

                            @Override
                            public Boolean isAvailableOffline(DATA data) {
                                return getDataAvailableOffline(data);
                            }

                            @Override
                            public void setupActionButton(final BasicListCell cell, final DATA data) {
                                // The refresh action starts a sync for this item and swings the
                                // cell back to its resting position.
                                cell.actionButton().setClickListener(new ButtonControl.OnClickListener() {
                                    @Override
                                    public void onClick(ButtonControl buttonControl) {
                                        syncData(data);
                                        cell.swingBack();
                                    }
                                });

                                cell.actionButton().show(false);
                                cell.actionButton().setBackgroundColor(Color.BLUE_BUTTON_ENABLED);
                                cell.actionButton().setTitle(resourceManager.getString(BasicListResources.REFRESH_BUTTON));
                            }
                        }, new BasicListCellController.BaseListCellListener<DATA>() {


                    @Override
                    public void handleModifyData(DATA data) {
                        navigateToDetail(data);
                    }

                    @Override
                    public void handleDeleteData(DATA data) {
                        // A successful delete reloads the whole list instead of removing the row
                        // from the current one.
                        deleteData(data, new DataDeletedCallback() {
                            @Override
                            public void handleSuccess() {
                                loadData(false);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                view.errorAlert().show(resourceManager.getString(BasicListResources.AN_ERROR_HAS_OCCURRED_TITLE),
                                        resourceManager.getString(BasicListResources.ERROR_WHILE_DELETING_MESSAGE));
                            }
                        });
                    }

                    @Override
                    public void freezeUI(long milliseconds, BasicListCell cell) {
                        freezeButtons(milliseconds, cell);
                    }

                    @Override
                    public Boolean isNetworkAvailable() {
                        return networkManager.isAnyNetworkConnectionAvailable();
                    }
                }, getNavigateToDetailButtonTitle(),
                        canDeleteData(),
                        canShowIconImage(),
                        canSyncData());
            }
        });

        // All rows use the first cell definition, whatever the item.
        view.listControl().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<DATA>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(DATA data,
                                                                              List<ListControl.ListControlCellDefinition> allCellDefinitions) {

                return allCellDefinitions.get(0);
            }
        });

        view.listControl().setOnRowSelectedListener(new ListControl.OnRowSelectedListener() {
            @Override
            public void handleRowSelected(int row, Object o) {
                // The row object is cast to `DATA` without a check, so the list must only hold
                // items set by `applyLoadedData`.
                navigateToDetail((DATA) o);
            }
        });

        // The label is hidden and given its text before the first load; `applyLoadedData` decides
        // later whether it shows.
        view.emptyListLabel().hide(false);
        view.emptyListLabel().setText(resourceManager.getString(getEmptyListMessage()));

        loadData(initialOpening);
    }

    /**
     * Attaches the menu view and listener to the controller built in the constructor. Opening the
     * menu before this call gives a controller without a view.
     */
    public void setupHamburgerMenuController(HamburgerMenuController.HamburgerMenuView hamburgerMenuView,
                                             HamburgerMenuController.HamburgerMenuListener hamburgerMenuListener) {
        hamburgerMenuController.setup(null, hamburgerMenuView, hamburgerMenuListener);
    }

    /**
     * Reverses the listener and timer work done by `setup`. The timer is cancelled and set to
     * null, so a scheduled search cannot run after teardown.
     */
    public void unsetup() {
        networkManager.removeListenerForNetworkQuality(networkQualityCallback);
        if (searchTask != null) searchTask.cancel();
        if (asyncSearchTimer != null) {
            asyncSearchTimer.cancel();
            asyncSearchTimer = null;
        }
    }

    /**
     * Public way to reload without running the initial appearance hook.
     */
    public void reload() {
        loadData(false);
    }

    protected void resume() {
        loadData(false);
    }

    /**
     * Overloaded against the abstract `loadData` by parameter type; `Boolean` here selects this
     * wrapper. It shows the indicator and hides the empty label before every fetch.
     */
    private void loadData(final Boolean initialOpening) {
        view.loadingIndicator().show(true);
        view.emptyListLabel().hide(true);

        loadData(new DataLoadedCallback<DATA>() {
            @Override
            public void handleSuccess(List<DATA> data) {
                applyLoadedData(data);


                // The hook runs after `applyLoadedData`, so it sees the unfiltered list even when
                // search hid some items.
                if (initialOpening) {
                    executeInitialAppearanceAction(data);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                failToLoadData(error);
            }
        });
    }

    /**
     * Every path that opens a detail ends here, so returning from any detail screen reloads the
     * list.
     */
    private void navigateToDetail(DATA data) {

        navigateToDetail(data, new NavigationManager.NavigationManagerCallback<Void>() {
            @Override
            public void handleNavigateBack(Void nothing) {
                loadData(false);
            }
        });

        // Hides the loading indicator straight after the navigation call, including one shown by
        // `freezeButtons`.
        view.loadingIndicator().hide(false);
    }

    /**
     * The empty-list label is reused to show the error title, and the list is hidden, so old rows
     * are not left on screen under the alert.
     */
    private void failToLoadData(OndagoError error) {
        view.loadingIndicator().hide(true);
        view.emptyListLabel().setText(resourceManager.getString(BasicListResources.AN_ERROR_HAS_OCCURRED_TITLE));
        view.emptyListLabel().show(true);
        view.listControl().hide(true);

        view.errorAlert().show(resourceManager.getString(BasicListResources.AN_ERROR_HAS_OCCURRED_TITLE),
                resourceManager.getString(getErrorLoadingDataMessage(error)));
    }

    /**
     * Filtering runs only when search is enabled; otherwise the loaded list is shown unchanged.
     */
    private void applyLoadedData(List<DATA> data) {
        view.loadingIndicator().hide(true);


        if (canSearchList()) {
            String searchFilter = view.searchBar().getText();
            // With no connection, only items whose JSON marks them `availableOffline` stay. A
            // missing key counts as true, so such items are kept.
            Boolean onlyAvailableOffline = !networkManager.isAnyNetworkConnectionAvailable();

            List<DATA> dataFiltered = new ArrayList<>();

            for (DATA nextData : data) {
                final JSONMap dataJSON = convertDataToJSON(nextData);

                if (dataJSON == null) continue;


                // Example: offline, `{"availableOffline": false}` is skipped; online, the same
                // item goes on to the text match.
                if (!onlyAvailableOffline || dataJSON.getOptBoolean("availableOffline", true)) {
                    Set<String> keys = dataJSON.keySet();
                    // An item with an empty JSON map has nothing to match, so it stays only when
                    // the search text is empty.
                    if (keys.size() == 0) {
                        if (searchFilter.equals("")) {
                            dataFiltered.add(nextData);
                        }
                        continue;
                    }

                    // The first key whose value matches adds the item and `break` stops the loop,
                    // so each item is added at most once. An empty search text matches on the
                    // first key.
                    for (String key : keys) {
                        final Object item = dataJSON.get(key);

                        // For a nested map, the string form of its values collection is what
                        // `StringUtils.containsKeyword` checks against the search text.
                        if (item instanceof SimpleJSONMap) {
                            if (searchFilter.equals("") ||
                                    (item != null &&
                                            StringUtils.containsKeyword(searchFilter, ((SimpleJSONMap) item).toMap().values().toString()))) {
                                dataFiltered.add(nextData);

                                break;
                            }

                        } else {
                            // Any other value is matched through its `toString()`, so numbers and
                            // booleans can match too.
                            if (searchFilter.equals("") ||
                                    (item != null &&
                                            StringUtils.containsKeyword(searchFilter, item.toString()))) {
                                dataFiltered.add(nextData);

                                break;
                            }
                        }
                    }
                }
            }

            data = dataFiltered;
        }

        view.listControl().setData(data);

        // An empty result, whether nothing loaded or everything was filtered out, swaps in the
        // empty-list message. This also replaces any error text left by an earlier failure.
        if (data.size() == 0) {
            view.emptyListLabel().setText(resourceManager.getString(getEmptyListMessage()));
            view.emptyListLabel().show(true);
            view.listControl().hide(true);
        } else {
            view.emptyListLabel().hide(true);
            view.listControl().show(true);
        }
    }

    /**
     * Fetches the list again through the subclass and starts a sync for every item already
     * available offline. It then hides the indicator, enables the button again and reloads, so the
     * cells show the new state.
     */
    private void syncAllData() {
        loadData(new DataLoadedCallback<DATA>() {
            @Override
            public void handleSuccess(List<DATA> data) {
                for (DATA nextData : data) {
                    if (getDataAvailableOffline(nextData)) {
                        // `syncData` returns nothing, so the loop only starts each sync; the
                        // reload below may run before the syncs finish.
                        syncData(nextData);
                    }
                }

                view.loadingIndicator().hide(false);
                view.addButton().enable();
                reload();
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                failToLoadData(ondagoError);
            }
        });
    }

    /**
     * Shows the loading indicator and disables the cell's detail and open buttons to block
     * repeated taps. They are enabled again only through the delayed task below, so a duration of
     * zero or less leaves them disabled here.
     */
    private void freezeButtons(long duration, BasicListCell cell) {
        view.loadingIndicator().show(true);
        cell.navigateToDetailButton().disable();
        cell.openLabel().disable();

        if (duration > 0) {
            // The wait runs as a background task, so the main thread stays free while the buttons
            // are frozen.
            asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    try {
                        Thread.sleep(duration);

                        // Enabling the buttons again touches the view, so it is sent back to the
                        // main thread.
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.loadingIndicator().hide(false);
                                cell.navigateToDetailButton().enable();
                                cell.openLabel().enable();
                            }
                        });
                    } catch (InterruptedException e) {
                        // If the sleep is interrupted, only the stack trace is printed, and the
                        // buttons and indicator keep their frozen state.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
