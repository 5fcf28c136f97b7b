/*
 * Shows a searchable list of map objects with layer header rows, a search field, a loading
 * indicator and filter tabs, and forwards selection and visibility changes to the hosting
 * activity. A factory method stores the bundle, map, sorting and list-mode settings, a projection
 * proxy and a data manager in fields. onViewCreated wraps the layout's views in a control manager,
 * registers two cell layouts, builds a MapObjectListController from engine services and starts it.
 * Data given through setData before the view exists is held and handed over once the controller is
 * made. The host must implement OnFragmentInteractionListener, which onAttach checks, and the
 * controller is torn down in onDestroyView.
 */
package com.zaltavik.ondago.application.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.application.map.mapobjectlist.MapObjectListController;
import com.raldelio.ondagocommon.application.map.mapobjectlist.MapObjectListSearchService;
import com.raldelio.ondagocommon.application.map.mapobjectlist.SearchableObjectListItem;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.MapSearchService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SearchControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.map.OnMapObjectListItemListener;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapObjectListFragment extends Fragment implements OnMapObjectListItemListener, MapObjectListController.MapObjectListView {
    private List<SearchableObjectListItem> displayedMapObjects;
    /**
     * The host activity is cast in onAttach and cleared in onDetach; the controller callbacks and
     * onShowHideSwitchClicked call it directly, so they rely on the fragment being attached when
     * they run.
     */
    private OnFragmentInteractionListener mListener;
    private String mapBundleId;
    private String mapId;
    private int applicationId;
    private boolean distanceVisible;
    private Map.MapObjectSortMethod mapObjectSortMethod;
    private MapBundle.MapObjectListMode mapObjectListMode;

    private MapObjectListController controller;

    private NativeControlImplManager controlManager;
    private boolean manualListScrollInitiated;
    /**
     * The latest list from setData, kept so onViewCreated can pass it to a controller created
     * after the data arrived.
     */
    private List<SearchableObject> searchableObjects;
    private List<MapObject> mapObjectsForTabs = new ArrayList<>();
    private ProjectionProxy projectionProxy;

    private MapDataManager dataManager;

    private HashMap<MapObject, Integer> mapObjectLayerPositions = new HashMap<>();

    /**
     * Returns a fresh blank View for any tab tag, giving each tab content that draws nothing.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {
        @Override
        public View createTabContent(String s) {
            return new View(getActivity());
        }
    }

    public MapObjectListFragment() {
        // Required empty public constructor
    }

    /**
     * Writes the settings straight into the new fragment's fields rather than into an arguments
     * Bundle. They are read in onViewCreated when the controller is set up, so they must be given
     * here before the fragment is shown.
     */
    public static MapObjectListFragment newInstance(String mapBundleId,
                                                    String mapId,
                                                    int applicationId,
                                                    boolean distanceVisible,
                                                    Map.MapObjectSortMethod mapObjectSortMethod,
                                                    MapBundle.MapObjectListMode mapObjectListMode,
                                                    ProjectionProxy projectionProxy,
                                                    MapDataManager dataManager
                                                    ) {
        MapObjectListFragment fragment = new MapObjectListFragment();
        fragment.mapBundleId = mapBundleId;
        fragment.mapId = mapId;
        fragment.applicationId = applicationId;
        fragment.distanceVisible = distanceVisible;
        fragment.mapObjectSortMethod = mapObjectSortMethod;
        fragment.mapObjectListMode = mapObjectListMode;
        fragment.projectionProxy = projectionProxy;
        fragment.dataManager = dataManager;
        return fragment;
    }

    /**
     * Before onViewCreated the controller is null, so the list is kept in the field and is
     * passed on to the controller in onViewCreated.
     */
    public void setData(List<SearchableObject> searchableObjects) {
        this.searchableObjects = searchableObjects;
        if (controller != null) {
            controller.setData(searchableObjects);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_object_list, container, false);
    }

    /**
     * Runs after onCreateView has inflated the layout, so getView() returns that layout and the
     * child lookups below succeed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        controlManager = new NativeControlImplManager();
        // Each view is registered under its own id so that the MapObjectListView accessors can
        // return wrapped controls; this has to happen before mapObjectsList() is called below.
        controlManager.addControl(R.id.search_view, getView().findViewById(R.id.search_view));
        controlManager.addControl(R.id.loading_indicator, getView().findViewById(R.id.loading_indicator));
        controlManager.addListControl(R.id.listView, getView().findViewById(R.id.listView));
        controlManager.addControl(R.id.sectionsTabHost, getView().findViewById(R.id.sectionsTabHost));

        ListControl<SearchableObjectListItem> mapObjectsListControl = mapObjectsList();

        // Two cell types: object rows built from list_item_map_object with the key "object", and
        // header rows built from list_item_map_object_header with the key "layer".
        ListControlImpl.ListControlCellDefinitionImpl<SearchableObjectListItem> mapObjectCirItem = new ListControlImpl.ListControlCellDefinitionImpl<>(this.getContext(), R.layout.list_item_map_object, "object");
        ListControlImpl.ListControlCellDefinitionImpl<SearchableObjectListItem> mapObjectHeaderCirItem = new ListControlImpl.ListControlCellDefinitionImpl<>(this.getContext(), R.layout.list_item_map_object_header, "layer");
        mapObjectsListControl.addCellDefinition(mapObjectCirItem);
        mapObjectsListControl.addCellDefinition(mapObjectHeaderCirItem);

        OndagoApplication app = OndagoApplication.sharedInstance();
        final OndagoEngine engine = app.getEngine();
        GPSManager gpsManager = engine.gpsManager();
        SettingsManager settingsManager = engine.settingsManager();
        MapSearchService mapSearchService = engine.mapSearchService();
        GenericBitmapFactory genericBitmapFactory = engine.genericBitmapFactory();
        ResourceManager resourceManager = engine.resourceManager();
        AsyncManager asyncManager = engine.asyncManager();
        TokenResolver tokenResolver = engine.tokenResolver();
        engine.recordedActivityService();
        engine.routeService();
        engine.authenticationManager();
        MapObjectListSearchService mapObjectListSearchService = engine.mapObjectListSearchService();

        // The controller receives this fragment as its view, plus the engine services and the data
        // manager given to newInstance.
        controller = new MapObjectListController(
                this,
                gpsManager,
                settingsManager,
                mapSearchService,
                genericBitmapFactory,
                resourceManager,
                asyncManager,
                tokenResolver,
                mapObjectListSearchService,
                engine.analyticsManager(),
                engine.featureAvailabilityManager(),
                engine.alertManager(),
                engine.navigationManager(),
                engine.appStateManager(),
                dataManager
                );
        // The listener forwards selections and visibility changes to the host. The list mode is
        // mapped to a controller mode: SUGGESTIONS becomes Mode.SUGGESTIONS, and any other value,
        // including null, becomes Mode.DEFAULT.
        controller.setup(mapBundleId, mapId, applicationId, distanceVisible, mapObjectSortMethod, new MapObjectListController.MapObjectListListener() {
            @Override
            public void handleSearchableObjectSelected(SearchableObject searchableObject) {
                // The soft keyboard is hidden before the host is told about the selection.
                hideKeyboard();
                mListener.onMapObjectSelected(searchableObject, true);
            }

            @Override
            public void handleSearchableObjectVisibilityChanged(SearchableObject searchableObject) {
                // Reports the object's own isVisible() state, whereas onShowHideSwitchClicked
                // passes the value its caller supplies.
                mListener.onMapObjectVisibilityChanged(searchableObject, searchableObject.isVisible());
            }
        }, mapObjectListMode == MapBundle.MapObjectListMode.SUGGESTIONS ? MapObjectListController.Mode.SUGGESTIONS : MapObjectListController.Mode.DEFAULT, projectionProxy);
        // Covers setData being called before the view existed: the stored list is handed over once
        // the controller is set up.
        if (searchableObjects != null) {
            controller.setData(searchableObjects);
        }
    }

    @Override
    public void onDestroyView() {
        // The controller is torn down first, while the views it used still exist, and only then
        // does super.onDestroyView run.
        controller.unsetup();

        // getActivity() can be null once the fragment is detached, and the keyboard step is
        // skipped then.
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                // Hiding the keyboard needs a window token, which is taken from the focused view;
                // with no focused view nothing is hidden.
                View view = activity.getCurrentFocus();
                if (view != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        super.onDestroyView();
    }

    /**
     * The cast here makes a host that lacks OnFragmentInteractionListener fail at attach time,
     * with a message naming the activity, rather than at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public void onShowHideSwitchClicked(SearchableObject searchableObject, boolean show) {
        mListener.onMapObjectVisibilityChanged(searchableObject, show);
    }

    /**
     * Uses the application's current activity rather than getActivity(); it does nothing when that
     * activity is null or is not an OndagoActivity.
     */
    public void hideKeyboard() {
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (activity instanceof OndagoActivity) {
            ((OndagoActivity) activity).hideKeyboard();
        }
    }

    /**
     * These four accessors are called by the controller and need onViewCreated to have run, since
     * controlManager is created there.
     */
    @Override
    public SearchControl searchControl() {
        return controlManager.searchControl(R.id.search_view);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public ListControl<SearchableObjectListItem> mapObjectsList() {
        return controlManager.listControl(R.id.listView);
    }

    @Override
    public TabControl filtersControl() {
        return controlManager.tabControl(R.id.sectionsTabHost);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the object and the visibility flag to apply.
         */
        void onMapObjectVisibilityChanged(SearchableObject object, boolean b);

        /**
         * Receives the picked object; this fragment passes true as the flag each time it calls it.
         */
        void onMapObjectSelected(SearchableObject object, boolean b);
    }
}
