/*
 * Shows the world map screen as a fragment. onCreateView inflates the layout, registers the map,
 * label, loading indicator and two buttons with a NativeControlImplManager by resource id, then
 * builds a WorldMapController from the engine's services, passing this fragment as its view, and
 * calls setup. The controller reaches those controls through the accessor methods, which look them
 * up by the same ids. Keyword filters and center-on requests that arrive before onCreateView are
 * held in fields, replayed once right after setup and then cleared. onResume and onPause report
 * visibility to the listener given through setWorldMapViewListener, if one is set.
 */
package com.zaltavik.ondago.application.map.world;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.raldelio.ondagocommon.application.map.world.WorldMapController;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.MapControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class WorldMapFragment extends Fragment implements WorldMapController.WorldMapView, DeepLinkReceiver {

    /**
     * Null until onCreateView runs; handleSearchKeywordChanged and centerOn use that null to
     * decide between calling the controller and queueing the request.
     */
    private WorldMapController controller;

    /**
     * Created in onCreateView, so the control accessors below depend on the view having been
     * created.
     */
    private NativeControlImplManager controlManager;

    // Search keyword set before the controller is initialized
    private String searchKeyword;

    // Center on given BundleId and MapId
    private String centerOnMapBundleId;
    /**
     * Kept together with centerOnMapBundleId, but the replay in onCreateView checks only the
     * bundle id, so a queued request with a null bundle id is dropped.
     */
    private String centerOnMapId;

    // World map view listener
    private WorldMapController.WorldMapView.WorldMapViewListener worldMapViewListener;

    public WorldMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_world_map, container, false);

        controlManager = new NativeControlImplManager();

        // Get all controls
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_fragment);

        // Each control is registered under its layout id, and the accessors below fetch it again
        // by that same id.
        controlManager.addControl(R.id.map_fragment, mapFragment);
        controlManager.addControl(R.id.network_required_label, view.findViewById(R.id.network_required_label));
        controlManager.addControl(R.id.loading_indicator, view.findViewById(R.id.loading_indicator));
        controlManager.addControl(R.id.user_location_button, view.findViewById(R.id.user_location_button));
        controlManager.addControl(R.id.share_location_button, view.findViewById(R.id.share_location_button));

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();

        // Built only after every control is registered, because the controller gets this fragment
        // as its view and reaches the controls through the accessors.
        controller = new WorldMapController(
                this,
                engine.mapBundleDatasource(),
                engine.settingsManager(),
                engine.genericBitmapFactory(),
                engine.gpsManager(),
                engine.navigationManager(),
                engine.asyncManager(),
                engine.mapContentProvider(),
                engine.categoryManager(),
                engine.networkManager(),
                engine.resourceManager(),
                engine.analyticsManager(),
                engine.authenticationManager(),
                engine.applicationConfiguration(),
                engine.mapBundleSectionDatasource()
        );

        // Remove map tool bar (Directions)
        if (mapFragment != null) {
            // Once the map fragment is ready, set it
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Runs asynchronously once the map is ready, which may be after
                    // controller.setup has already run.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                }
            });
        }

        // Setup runs before the queued keyword and center-on requests are replayed, so they act on
        // a prepared controller.
        controller.setup();

        // Was a search keyword set?
        if (searchKeyword != null) {
            controller.filterByKeyword(searchKeyword);
            // Cleared after replay so the same keyword is not applied again; later keywords go
            // straight to the controller.
            searchKeyword = null;
        }

        // Was a center on requested?
        if (centerOnMapBundleId != null) {
            controller.centerOn(centerOnMapBundleId, centerOnMapId);
            centerOnMapBundleId = null;
            centerOnMapId = null;
        }

        return view;
    }

    // Show Searched map bundles
    public void handleSearchKeywordChanged(String searchKeyword) {
        // For example, a keyword that arrives before the view exists is stored, and the last one
        // stored wins, since each call overwrites the field.
        if (controller != null) {
            controller.filterByKeyword(searchKeyword);
        }
        else {
            this.searchKeyword = searchKeyword;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until setWorldMapViewListener is called, so earlier resumes are not reported.
        if (worldMapViewListener != null) {
            worldMapViewListener.handleViewDisplayed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (worldMapViewListener != null) {
            worldMapViewListener.handleViewHidden();
        }
    }

    public void centerOn(String mapBundleId, String mapId) {
        if (controller != null) {
            controller.centerOn(mapBundleId, mapId);
        }
        else {
            centerOnMapBundleId = mapBundleId;
            centerOnMapId = mapId;
        }
    }

    @Override
    public void closePopovers() {
    }

    @Override
    public String getBasePathForHTMLContent() {
        return null;
    }

    @Override
    public MapControl map() {
        return controlManager.mapControl(R.id.map_fragment);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public LabelControl networkConnectionRequiredLabel() {
        return controlManager.labelControl(R.id.network_required_label);
    }

    @Override
    public ButtonControl centerOnUserLocationButton() {
        return controlManager.buttonControl(R.id.user_location_button);
    }

    @Override
    public ButtonControl shareLocationButton() {
        return controlManager.buttonControl(R.id.share_location_button);
    }

    @Override
    public boolean isShareLocationPopoverVisible() {
        return false;
    }

    @Override
    public void setWorldMapViewListener(WorldMapController.WorldMapView.WorldMapViewListener listener) {
        worldMapViewListener = listener;
    }

    @Override
    public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo) {
        // Deep link handling is left entirely to the controller.
        return controller.processUrlIfLinkLeadsHere(deepLinkInfo);
    }
}
