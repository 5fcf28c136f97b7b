/*
 * Drives a searchable, filterable list of map objects. setup wires the view's search box, list
 * rows and layer tabs to this controller, and setData then supplies the objects. Typed text passes
 * through a short debounce into changeState(String), and tapped rows go into
 * changeState(SearchableObjectListItem). Together these move a small state machine that picks
 * between the initial listing, a search over every top-level object, and a search limited to one
 * chosen layer's children. Results are stored with dataList.replace, whose change observer redraws
 * the list and rebuilds one tab per layer row on the main thread. setup must run before setData
 * and unsetup.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectLayerSearchableObject;
import com.raldelio.ondagocommon.map.spec.FromOMBMapSpecResources;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.reactive.StateData;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.service.MapSearchService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SearchControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.NumberAwareStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MapObjectListController {


    /**
     * Wait in milliseconds before an emptied search box is applied; non-empty text uses a zero
     * wait. For example, clearing the box restores the initial list about one second later, while
     * typing "caf" is applied at once.
     */
    public static final long SEARCH_COOLDOWN = 1000L;

    /**
     * Controls this controller drives; the filter tabs are hidden in SUGGESTIONS mode and bound to
     * the list in DEFAULT mode.
     */
    public interface MapObjectListView {
        ListControl<SearchableObjectListItem> mapObjectsList();
        TabControl filtersControl();
        SearchControl searchControl();
        LoadingIndicatorControl loadingIndicator();
    }

    public interface MapObjectListListener {
        void handleSearchableObjectSelected(SearchableObject searchableObject);
        void handleSearchableObjectVisibilityChanged(SearchableObject searchableObject);
    }

    /**
     * DEFAULT lists objects grouped under their layers, with filter tabs; SUGGESTIONS first lists
     * layers, and tapping one loads its children and writes the layer name into the search box.
     */
    public enum Mode {
        DEFAULT,
        SUGGESTIONS
    }

    /**
     * Moved only by the two changeState overloads; setData reads it to decide how to rebuild the
     * list when new objects arrive.
     */
    private enum State {
        /** Non searchable objects or standard search done */
        NO_SEARCH,
        /** Waiting for a search from keywords to complete */
        STANDARD_SEARCH_STARTED,
        /** Waiting for a search from a suggestion to complete */
        SEARCH_FROM_SUGGESTION_STARTED,
        /** Found a match from the selected suggestion so we are refining */
        REFINING_SEARCH_FROM_SUGGESTION
    }
    private final MapObjectListView view;
    private final GPSManager gpsManager;
    private final SettingsManager settingsManager;
    private final MapSearchService searchService;
    private final GenericBitmapFactory bitmapFactory;
    private final ResourceManager resourceManager;
    private final AsyncManager asyncManager;
    private final TokenResolver tokenResolver;
    private final MapObjectListSearchService mapObjectListSearchService;
    private final AnalyticsManager analyticsManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final NavigationManager navigationManager;
    private final AppStateManager appStateManager;
    private final MapDataManager dataManager;

    /**
     * Items currently shown; each replace fires the observer registered in setup, which copies the
     * items into the list control and rebuilds the tabs.
     */
    private final ObservableList<SearchableObjectListItem> dataList;
    /**
     * Observers keyed by object, removed and unsubscribed in setData and unsetup before the object
     * list is dropped.
     */
    private final java.util.Map<SearchableObject, Observer<ObjectData<?, ?>>> observerBySearchableObject;

    private MapObjectListListener listener;
    /**
     * Starts at NO_SEARCH, so the first setData loads the initial list rather than running a
     * search.
     */
    private State state = State.NO_SEARCH;
    private boolean distanceVisible;
    private Map.MapObjectSortMethod sortMethod;
    private Observable<String> searchControlObservable;
    private Observable<SearchableObjectListItem> rowSelectedObservable;
    private int applicationId;
    /**
     * Top-level objects from the last setData with empty layers removed; null until setData has
     * run.
     */
    private List<SearchableObject> searchableObjects;
    private Mode mode;
    /**
     * Layer row tapped in SUGGESTIONS mode; its display name is expected as the prefix of the
     * search text, and only the rest is searched within its children.
     */
    private SearchableObjectListItem selectedSuggestion;
    private String lastSearchedKeyword = "";
    private AsyncManagerTask searchTask;
    private String mapBundleId;
    private String mapId;
    private ProjectionProxy projectionProxy;

    public MapObjectListController(MapObjectListView view, GPSManager gpsManager, SettingsManager settingsManager, MapSearchService searchService, GenericBitmapFactory bitmapFactory, ResourceManager resourceManager, AsyncManager asyncManager, TokenResolver tokenResolver, MapObjectListSearchService mapObjectListSearchService, AnalyticsManager analyticsManager, FeatureAvailabilityManager featureAvailabilityManager, AlertManager alertManager, NavigationManager navigationManager, AppStateManager appStateManager, MapDataManager dataManager) {
        this.view = view;
        this.gpsManager = gpsManager;
        this.settingsManager = settingsManager;
        this.searchService = searchService;
        this.bitmapFactory = bitmapFactory;
        this.resourceManager = resourceManager;
        this.asyncManager = asyncManager;
        this.tokenResolver = tokenResolver;
        this.mapObjectListSearchService = mapObjectListSearchService;
        this.analyticsManager = analyticsManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.navigationManager = navigationManager;
        this.appStateManager = appStateManager;
        this.dataManager = dataManager;

        this.dataList = new ObservableList<>();
        this.observerBySearchableObject = new HashMap<>();
    }

    /**
     * Stores the configuration, sets up the view controls and subscribes to text changes, row taps
     * and list changes; the cell providers and the list observer registered here are needed before
     * setData fills the list.
     */
    public void setup(String mapBundleId, String mapId, int applicationId, boolean distanceVisible, Map.MapObjectSortMethod sortMethod, MapObjectListListener listener, Mode mode, ProjectionProxy projectionProxy) {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.applicationId = applicationId;
        this.distanceVisible = distanceVisible;
        // A null sort method falls back to alphabetical, so the sort helpers get a non-null method
        // from here.
        this.sortMethod = sortMethod == null ? Map.MapObjectSortMethod.ALPHABETICALLY : sortMethod;
        this.listener = listener;
        this.mode = mode;
        this.projectionProxy = projectionProxy;

        view.loadingIndicator().show(false);

        // Suggestions mode hides the tabs; otherwise a tab matches a row when the row's containing
        // layer has the tab's id.
        if (mode == Mode.SUGGESTIONS) {
            view.filtersControl().hide(false);
        } else {
            view.filtersControl().show(false);
            view.mapObjectsList().bindWithTabControl(view.filtersControl(), new ListControl.ListItemTabComparator() {
                @Override
                public boolean isListItemEqualsTab(Object listItem, TabControl.Tab tab) {
                    SearchableObject searchableObject = ((SearchableObjectListItem)listItem).getSearchableObject();
                    // For a layer row findContainingLayer returns the row's own object, so each
                    // layer row matches its own tab; object rows are matched through the top-level
                    // list's children.
                    SearchableObject layer = findContainingLayer(searchableObject, searchableObjects);

                    if (layer != null && tab.getId().equals(layer.getId())) {
                        return true;
                    }
                    return false;
                }
            });
        }

        view.searchControl().setPlaceHolder(resourceManager.getString(MapObjectListResources.SEARCH_BAR_HINT));
        // Each text change schedules a fresh task that waits, then applies the keyword only if it
        // is still the box's text.
        searchControlObservable =
                Observable.forTextInputControlValueChange(view.searchControl())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void next(final String searchKeyword) {
                        MapObjectListController.this.lastSearchedKeyword = searchKeyword;
                        // Only an emptied box is delayed, so a quick clear-and-retype does not
                        // flash the full initial list.
                        final long delay = MapObjectListController.this.lastSearchedKeyword.isEmpty() ? SEARCH_COOLDOWN : 0;
                        searchTask = new AsyncManagerTask() {
                            @Override
                            protected void doExecute() {
                                try {
                                    Thread.sleep(delay);
                                    // The keyword is applied only if the box still holds it after
                                    // the wait and when the posted change runs, so keystrokes
                                    // overtaken by later typing never change state.
                                    if (searchKeyword.equals(view.searchControl().getText())) {
                                        asyncManager.executeOnMainThread(() -> {
                                            if (searchKeyword.equals(view.searchControl().getText())) {
                                                changeState(searchKeyword);
                                            }
                                        });
                                    }
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        };
                        asyncManager.executeOnce(searchTask);
                    }
                });

        // Layer rows use the layer cell controller except while suggestions are shown, when layers
        // are drawn as object cells; rows with no searchable object get no controller.
        view.mapObjectsList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<SearchableObjectListItem>() {
            @Override
            public ListControl.ListControlCellController<SearchableObjectListItem, ?> chooseController(SearchableObjectListItem item) {
                if (item.getSearchableObject() != null) {
                    if ("layer".equals(item.getSearchableObject().getType())) {
                        if (mustDisplaySuggestions()) {
                            return new MapObjectCellController(settingsManager, resourceManager, bitmapFactory, tokenResolver, analyticsManager, appStateManager, dataManager);
                        }
                        return new MapObjectLayerCellController(settingsManager, analyticsManager, appStateManager, mode);
                    } else {
                        return new MapObjectCellController(settingsManager, resourceManager, bitmapFactory, tokenResolver, analyticsManager, appStateManager, dataManager);
                    }

                } else {
                    item.getTitle();
                    return null;
                }
            }
        });

        // Available definitions are scanned in order and the first match wins; during suggestions
        // a layer row matches both "layer" and "object", so whichever is listed first is used.
        // Rows with no searchable object, or with no matching definition, get null.
        view.mapObjectsList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<SearchableObjectListItem>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(SearchableObjectListItem item, List<ListControl.ListControlCellDefinition> availableCellDefinitions) {
                if (item.getSearchableObject() != null) {
                    for (ListControl.ListControlCellDefinition cellDefinition : availableCellDefinitions) {
                        if ("layer".equals(cellDefinition.getId()) && "layer".equals(item.getSearchableObject().getType())) {
                            return cellDefinition;
                        } else if ("object".equals(cellDefinition.getId()) && (!"layer".equals(item.getSearchableObject().getType()) || mustDisplaySuggestions())) {
                            return cellDefinition;
                        }
                    }
                }
                return null;
            }
        });

        // Tapped rows go straight to the item overload of changeState, with no debounce.
        rowSelectedObservable = Observable.forListControlRowSelected(view.mapObjectsList()).subscribe(new BaseObserver<SearchableObjectListItem>() {
            @Override
            public void next(SearchableObjectListItem item) {
                changeState(item);
            }
        });

        // The redraw is posted to the main thread so the view is touched there, whatever thread
        // called replace.
        dataList.observeChanges().subscribe(new BaseObserver<Void>() {
            @Override
            public void next(Void aVoid) {
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        view.mapObjectsList().setData(dataList);
                        // Tabs are rebuilt from scratch on every change, so they always match the
                        // layer rows now listed; a layer without a name gets no tab.
                        view.filtersControl().removeAllTabs();
                        for (SearchableObjectListItem item : dataList) {
                            if (item.getSearchableObject() != null && "layer".equals(item.getSearchableObject().getType())) {
                                MultiValue<String> tabTitle = item.getSearchableObject().getName();
                                if (tabTitle != null) {
                                    String tabTitlwe = tabTitle.get(settingsManager.getContentDisplayLanguage());
                                    view.filtersControl().addTab(new TabControl.Tab(item.getSearchableObject().getId(), tabTitlwe));
                                }
                            }
                        }
                        // Hidden after each redraw, which ends any indicator shown while a search
                        // or layer lookup was pending.
                        view.loadingIndicator().forceHide(true);
                    }
                });
            }
        });
    }

    /**
     * Replaces the objects and reapplies the current state to them: a pending suggestion reloads
     * that layer's children, NO_SEARCH rebuilds the initial list, and any other state reruns the
     * current search box text against the new objects.
     */
    public void setData(List<SearchableObject> searchableObjects) {
        view.loadingIndicator().show(false);
        // Observers tied to the previous objects are detached before the list is swapped, since
        // the map is keyed by those objects.
        if (this.searchableObjects != null) {
            for (SearchableObject searchableObject : this.searchableObjects) {
                Observer<ObjectData<?, ?>> observer = observerBySearchableObject.remove(searchableObject);
                if (observer != null) {
                    searchableObject.unsubscribe(observer);
                }
            }
        }

        // Works on a copy, so the caller's list is left unchanged.
        this.searchableObjects = removeEmptyLayers(searchableObjects);

        if (state.equals(State.SEARCH_FROM_SUGGESTION_STARTED)) {
            changeState(selectedSuggestion);
        } else if (state.equals(State.NO_SEARCH)) {
            loadInitialListData(this.mode, this.distanceVisible, this.sortMethod);
        } else {
            changeState(view.searchControl().getText());
        }
        view.loadingIndicator().hide(true);
    }

    /**
     * Expects setup to have run, because searchControlObservable is used without a null check.
     */
    public void unsetup() {
        searchControlObservable.unsubscribeAll();
        if (rowSelectedObservable != null) {
            rowSelectedObservable.unsubscribeAll();
        }
        if (this.searchableObjects != null) {
            for (SearchableObject searchableObject : this.searchableObjects) {
                Observer<ObjectData<?, ?>> observer = observerBySearchableObject.remove(searchableObject);
                if (observer != null) {
                    searchableObject.unsubscribe(observer);
                }
            }
        }
        // Dropping the list observer stops later replace calls from redrawing a view that is being
        // torn down.
        dataList.observeChanges().unsubscribeAll();
    }

    /**
     * Drops layers with no searchable children; removal happens on a copy so iteration over the
     * input is not disturbed, and remove takes out the first equal element.
     */
    private List<SearchableObject> removeEmptyLayers(List<SearchableObject> listData) {
        List<SearchableObject> resultList = new ArrayList<>(listData);
        for (SearchableObject searchableObject : listData) {
            if (searchableObject.isLayer() && !searchableObject.hasSearchableChildren()) {
                resultList.remove(searchableObject);
            }
        }
        return resultList;
    }

    /**
     * In SUGGESTIONS mode a layer row becomes the selected suggestion, its children replace the
     * list and its name plus a trailing space goes into the search box, ready for keywords typed
     * after it. Other rows, and every row in DEFAULT mode, are reported to the listener and
     * logged, unless the object is premium and premium objects are unavailable, which shows the
     * subscribe alert instead.
     */
    private void changeState(SearchableObjectListItem selectedItem) {
        if (mode == Mode.SUGGESTIONS) {
            if (selectedItem.getSearchableObject() != null && "layer".equals(selectedItem.getSearchableObject().getType())) {
                selectedSuggestion = selectedItem;
                state = State.SEARCH_FROM_SUGGESTION_STARTED;
                // This sort ignores the configured method: distance when distances are shown,
                // otherwise alphabetical.
                loadSearchableObjectChildren(selectedItem.getSearchableObject(), mode, distanceVisible, distanceVisible ? Map.MapObjectSortMethod.DISTANCE : Map.MapObjectSortMethod.ALPHABETICALLY);
                String displayName = selectedItem.getSearchableObject().getName().get(settingsManager.getContentDisplayLanguage());
                view.searchControl().submitText(displayName + " ");
            } else {
                if (selectedItem.getSearchableObject().isPremium() && !featureAvailabilityManager.isPremiumMapObjectAvailable()) {
                    showSubscribeToProAlert();
                    return;
                }
                if (this.listener != null && selectedItem.getSearchableObject() != null) {
                    listener.handleSearchableObjectSelected(selectedItem.getSearchableObject());
                    // Application id and server name come from the MapContext shared instance when
                    // one exists, otherwise null is logged.
                    analyticsManager.logMapSearchObject("mapSearchObjectSelected", mapBundleId, mapId, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, selectedItem.getSearchableObject().getId(), null);
                }
            }
        } else {
            if (selectedItem.getSearchableObject().isPremium() && !featureAvailabilityManager.isPremiumMapObjectAvailable()) {
                showSubscribeToProAlert();
                return;
            }
            // In DEFAULT mode layer objects are never reported as a selection; tapping them only
            // matters for tab filtering.
            if (this.listener != null && selectedItem.getSearchableObject() != null && !(selectedItem.getSearchableObject() instanceof MapObjectLayerSearchableObject)) {
                listener.handleSearchableObjectSelected(selectedItem.getSearchableObject());
                analyticsManager.logMapSearchObject("mapSearchObjectSelected", mapBundleId, mapId, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, selectedItem.getSearchableObject().getId(), null);
            }
        }
    }

    /**
     * Blank or whitespace-only text resets to the initial list and NO_SEARCH. From NO_SEARCH or a
     * standard search the text is searched across every top-level object. In the suggestion
     * states, text that starts with the suggestion's display name searches only the remainder
     * inside that layer, and any other text drops the suggestion and starts a standard search.
     */
    private void changeState(String searchKeyword) {
        if (searchKeyword == null || searchKeyword.trim().equals("")) {
            selectedSuggestion = null;
            loadInitialListData(mode, distanceVisible, sortMethod);
            state = State.NO_SEARCH;
            return;
        }

        if (state == State.NO_SEARCH || state == State.STANDARD_SEARCH_STARTED) {
            selectedSuggestion = null;
            searchInto(searchableObjects, searchKeyword, sortMethod, distanceVisible);
            state = State.STANDARD_SEARCH_STARTED;
        } else if (state == State.SEARCH_FROM_SUGGESTION_STARTED || state == State.REFINING_SEARCH_FROM_SUGGESTION) {
            // With no usable suggestion the keyword is ignored and the state stays as it is.
            if (selectedSuggestion == null || selectedSuggestion.getSearchableObject() == null) return;
            // A suggested layer without searchable children ignores the keyword entirely.
            if (selectedSuggestion.getSearchableObject().hasSearchableChildren()) {
                String displayName = selectedSuggestion.getSearchableObject().getName().get(settingsManager.getContentDisplayLanguage());

                // Example: with suggestion "Parking", the text "Parking north" searches "north"
                // among Parking's children and moves to REFINING_SEARCH_FROM_SUGGESTION.
                if (searchKeyword.startsWith(displayName)) {
                    String newSearchKeyword = searchKeyword.substring(displayName.length()).trim();
                    if (!newSearchKeyword.equals("")) {
                        searchInto(selectedSuggestion.getSearchableObject().getSearchableChildren(), newSearchKeyword, sortMethod, distanceVisible);
                        state = State.REFINING_SEARCH_FROM_SUGGESTION;
                    } else if (state == State.REFINING_SEARCH_FROM_SUGGESTION) {
                        changeState(selectedSuggestion);
                    }
                } else {
                    selectedSuggestion = null;
                    searchInto(searchableObjects, searchKeyword, sortMethod, distanceVisible);
                    state = State.STANDARD_SEARCH_STARTED;
                }
            }
        }
    }

    /**
     * SUGGESTIONS mode asks the search service for the layers and lists them flat without
     * distances, showing the indicator while PENDING; DEFAULT mode builds the nested list
     * synchronously with the selector flags applied.
     */
    private void loadInitialListData(Mode mode, boolean distanceVisible, Map.MapObjectSortMethod sortMethod) {
        if (mode == Mode.SUGGESTIONS) {
            searchService.searchLayers(searchableObjects).subscribe(new BaseObserver<StateData<List<SearchableObject>>>() {
                @Override
                public void next(StateData<List<SearchableObject>> value) {
                    if (value.getState() == StateData.State.PENDING) {
                        view.loadingIndicator().show(true);
                    } else {
                        view.loadingIndicator().hide(true);
                        List<SearchableObjectListItem> listData = wrapSearchableObjects(value.getData(), false, sortMethod, mode);
                        dataList.replace(listData);
                    }
                }
            });
        } else {
            List<SearchableObjectListItem> listData = flattenSearchableObjects(searchableObjects, distanceVisible, sortMethod, false);
            dataList.replace(listData);
        }
    }

    /**
     * Lists the layer's direct children only, flat and sorted without grouping.
     */
    private void loadSearchableObjectChildren(SearchableObject searchableObject, Mode mode, boolean distanceVisible, Map.MapObjectSortMethod sortMethod) {
        List<SearchableObjectListItem> listData = wrapSearchableObjects(searchableObject.getSearchableChildren(), distanceVisible, sortMethod, mode);
        dataList.replace(listData);
    }

    /**
     * The box text is captured at call time, and COMPLETED results are kept only if the box still
     * holds it, so a slower, older search cannot overwrite newer results. PENDING clears the
     * control directly without touching dataList. Results are flattened with the selector flags
     * ignored, and every call logs the keyword, including reruns from setData.
     */
    private void searchInto(List<SearchableObject> searchableObjects, final String searchKeywords, final Map.MapObjectSortMethod sortMethod, final boolean distanceVisible) {
        final String searchedText = view.searchControl().getText();
        mapObjectListSearchService.searchSearchableObjects(searchKeywords, searchableObjects, true).subscribe(new BaseObserver<StateData<List<SearchableObject>>>() {
            @Override
            public void next(StateData<List<SearchableObject>> value) {
                if (value.getState() == StateData.State.PENDING) {
                    view.loadingIndicator().show(true);
                    view.mapObjectsList().setData(new ArrayList<SearchableObjectListItem>());
                } else if (value.getState() == StateData.State.COMPLETED && view.searchControl().getText().equals(searchedText)) {
                    view.loadingIndicator().hide(true);
                    List<SearchableObject> searchResults = value.getData();
                    List<SearchableObjectListItem> listData = flattenSearchableObjects(searchResults, distanceVisible, sortMethod, true);
                    dataList.replace(listData);
                } else if (value.getState() == StateData.State.ERROR) {
                    view.loadingIndicator().hide(true);
                }
            }
        });

        analyticsManager.logMapSearchForKeyword(mapBundleId, mapId, searchKeywords);

    }

    /**
     * Suggestions count as shown only in SUGGESTIONS mode with no search active; the cell
     * providers read this when each cell is built.
     */
    private boolean mustDisplaySuggestions() {
        return mode == Mode.SUGGESTIONS && state == State.NO_SEARCH;
    }

    /**
     * One row per object with its current distance, no recursion, and a plain sort with no layer
     * grouping.
     */
    private List<SearchableObjectListItem> wrapSearchableObjects(List<SearchableObject> searchableChildren, boolean distanceVisible, Map.MapObjectSortMethod sortMethod, Mode mode) {
        List<SearchableObjectListItem> result = new ArrayList<>();
        for (SearchableObject searchableObject : searchableChildren) {
            float distance = getDistanceFromObject(searchableObject);
            result.add(new SearchableObjectListItem(mapBundleId, mapId, applicationId, searchableObject, distance, distanceVisible, mode));
        }

        sortMapObjects(result, sortMethod, false);

        return result;
    }

    /**
     * Builds the rows for a top-level list. Outside a search, each object that is visible,
     * selectable and actionable gets a row, and each visible, selectable object is followed by its
     * filtered descendants. During a search each result gets one row and children are not visited.
     * Null or empty input yields an empty immutable list.
     */
    private List<SearchableObjectListItem> flattenSearchableObjects(List<SearchableObject> searchableChildren, boolean distanceVisible, Map.MapObjectSortMethod sortMethod, boolean ignoreFilterFlags) {
        if (searchableChildren == null || searchableChildren.isEmpty()) {
            return Collections.emptyList();
        }
        List<SearchableObjectListItem> result = new ArrayList<>(searchableChildren.size());
        for (SearchableObject searchableObject : searchableChildren) {
            // The map's list holds each layer's objects both under the layer and on their own.
            // Outside a search they are listed under their layer (below), not a second time here.
            SearchableObject layer = findContainingLayer(searchableObject, searchableChildren);
            // A layer is its own containing layer, so the identity test keeps layers from being
            // skipped here.
            if (!ignoreFilterFlags && layer != null && layer != searchableObject && layer.isVisibleInSelector() && layer.isSelectable()) {
                continue;
            }
            // Search and filters are mutually exclusive so when searching, flags should be ignored.
            if (ignoreFilterFlags || (searchableObject.isVisibleInSelector() && searchableObject.isSelectable() && searchableObject.isActionable())) {
                float distance = getDistanceFromObject(searchableObject);
                result.add(new SearchableObjectListItem(mapBundleId, mapId, applicationId, searchableObject, distance, distanceVisible));
            }
            // Example: a visible, selectable, actionable layer L with children A and B gives L, A,
            // B; if A also appears in the top-level list it is skipped there, so it is listed
            // once.
            if (!ignoreFilterFlags && searchableObject.isVisibleInSelector() && searchableObject.isSelectable() && searchableObject.hasSearchableChildren()) {
                List<SearchableObjectListItem> children = flattenSearchableObject(searchableObject.getSearchableChildren(), distanceVisible, sortMethod, false);
                result.addAll(children);
            }
        }

        sortMapObjects(result, sortMethod, true);
        return result;
    }

    /**
     * @param groupByLayer true when searchable objects items are nested by layer. If they are flat, set to false.
     */
    private void sortMapObjects(List<SearchableObjectListItem> listData, Map.MapObjectSortMethod sortMethod, boolean groupByLayer) {
        // Grouped mode keeps each layer row where it is and sorts only the run of non-layer rows
        // that follows it; rows before the first layer form their own run. Alphabetically, [L1, b,
        // a, L2, d, c] becomes [L1, a, b, L2, c, d].
        if (groupByLayer) {
            List<SearchableObjectListItem> uiContent = new ArrayList<SearchableObjectListItem>(listData.size());

            List<SearchableObjectListItem> toSortArray = new ArrayList<SearchableObjectListItem>();

            for (SearchableObjectListItem listItem : listData) {
                if (listItem.getSearchableObject() != null && "layer".equals(listItem.getSearchableObject().getType())) {
                    if (!toSortArray.isEmpty()) {
                        sortMapObjectListItems(toSortArray, sortMethod);
                        uiContent.addAll(toSortArray);
                    }
                    toSortArray.clear();

                    uiContent.add(listItem);
                } else {
                    toSortArray.add(listItem);
                }
            }

            if (!toSortArray.isEmpty()) {
                sortMapObjectListItems(toSortArray, sortMethod);
                uiContent.addAll(toSortArray);
            }

            // The result is written back into the same list, so callers keep their reference and
            // must pass a mutable list.
            listData.clear();
            listData.addAll(uiContent);
        } else {
            sortMapObjectListItems(listData, sortMethod);
        }
    }

    /**
     * Alphabetical order compares lower-cased display names in the content language with a
     * number-aware comparator; distance order is ascending; any other method leaves the order
     * unchanged.
     */
    private void sortMapObjectListItems(List<SearchableObjectListItem> toSortArray, Map.MapObjectSortMethod sortMethod) {
        if (Map.MapObjectSortMethod.ALPHABETICALLY.equals(sortMethod)) {
            NumberAwareStringComparator nasc = new NumberAwareStringComparator();
            final String recordedActivitiesString = resourceManager.getString(FromOMBMapSpecResources.RECORDED_ACTIVITIES);
            final String sharedActivitiesString = resourceManager.getString(FromOMBMapSpecResources.SHARED_LOCATIONS);
            final String contentDisplayLanguage = settingsManager.getContentDisplayLanguage();
            // We make shared locations and recorded activity first
            toSortArray.sort(Comparator.comparing(listItem -> {
                String displayName = listItem.getSearchableObject().getName().get(contentDisplayLanguage);
                if (displayName != null && (displayName.equals(recordedActivitiesString) || displayName.equals(sharedActivitiesString))) {
                    // The leading space is added only to the sort key, not to the displayed name.
                    displayName = " " + displayName;
                }
                return displayName != null ? displayName.toLowerCase() : displayName;
            }, nasc));
        } else if (Map.MapObjectSortMethod.DISTANCE.equals(sortMethod)) {
            // Objects with no known location carry -1, so they sort ahead of every non-negative
            // distance.
            toSortArray.sort(Comparator.comparing(SearchableObjectListItem::getDistance));
        }
    }

    /**
     * This will filter items by the selector made in the map editor for each layer and object.
     */
    private List<SearchableObjectListItem> flattenSearchableObject(List<SearchableObject> searchableChildren, boolean distanceVisible, Map.MapObjectSortMethod sortMethod, boolean ignoreFilterFlags) {
        // Walks the tree depth-first; an object that is not both visible in the selector and
        // selectable is skipped along with its whole subtree. A qualifying object gets a row only
        // if actionable, but its children are visited either way. Each level sorts its own rows,
        // and the caller sorts the combined list again.
        List<SearchableObjectListItem> result = new ArrayList<>();
        for (SearchableObject searchableObject : searchableChildren) {
            if (!ignoreFilterFlags && searchableObject.isVisibleInSelector() && searchableObject.isSelectable()) {
                if (searchableObject.isActionable()) {
                    float distance = getDistanceFromObject(searchableObject);
                    result.add(new SearchableObjectListItem(mapBundleId, mapId, applicationId, searchableObject, distance, distanceVisible));
                }
                if (searchableObject.hasSearchableChildren()) {
                    result.addAll(flattenSearchableObject(searchableObject.getSearchableChildren(), distanceVisible, sortMethod, ignoreFilterFlags));
                }
            }
        }

        sortMapObjects(result, sortMethod, true);

        return result;
    }

    /**
     * Returns a layer itself; otherwise the first object in the given list whose direct children
     * contain it, which need not be of type layer. Only one level is checked, and null means none
     * was found.
     */
    private SearchableObject findContainingLayer(SearchableObject searchableObject, List<SearchableObject> searchableObjects) {
        if ("layer".equals(searchableObject.getType())) {
            return searchableObject;
        }
        for (SearchableObject object : searchableObjects) {
            if (object.getSearchableChildren() != null && object.getSearchableChildren().contains(searchableObject)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no location can be found. Objects without a location but with an origin are
     * converted to a map location through world coordinates when a projection proxy was given in
     * setup.
     */
    private float getDistanceFromObject(SearchableObject searchableObject) {
        float distance = -1;

        Location mobjLocation = searchableObject.getLocation();
        if (mobjLocation == null && this.projectionProxy != null && searchableObject.getOrigin() != null) {
            mobjLocation = projectionProxy.toMapLocation(projectionProxy.toWorldLocation(searchableObject.getOrigin()));
        }

        if (mobjLocation != null) {
            distance = gpsManager.getDistanceTo(mobjLocation);
        }
        return distance;
    }

    /**
     * Only the subscribe button acts, opening the subscription screen; the later and cancel
     * buttons just close the alert.
     */
    private void showSubscribeToProAlert() {
        alertManager.showAlertWithButtons(null, resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SEE_PREMIUM_OBJECTS),
                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), null,
                resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void onCloseWithPositiveActionButton() {
                        navigationManager.navigateToSubscribeToPro();
                    }

                    @Override
                    public void onCloseWithNeutralActionButton() {
                    }

                    @Override
                    public void onCloseWithCancelButton() {

                    }
                });
    }
}
