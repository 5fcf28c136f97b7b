/*
 * Shows or clears subscription prompts on the map according to what the feature availability
 * manager currently allows. Each check reads one capability and either adds a message under a
 * fixed id or removes the message with that same id, so a later check can undo an earlier one. The
 * checks run when the map is ready, when the visible bounds change (through either entry point)
 * and when availability changes. Choosing a prompt's action opens the subscribe-to-pro screen. The
 * other map control callbacks are implemented empty.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.message.MapMessageOrganizer;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;

import java.util.List;

public class NewMapFeaturesAvailabilityHandler implements FeatureAvailabilityManager.FeaturesAvailabilityListener, NewMapControl.NewMapControlListener {

    /**
     * Message ids shared by the add and remove calls below; an add and its matching remove must
     * use the same constant, or the prompt would never be cleared.
     */
    public static final String NO_MAP_BACKGROUND_MESSAGE_ID = "noMapBackground";
    public static final String HIGH_RES_MAP_BACKGROUND_MESSAGE_ID = "highResMapBackground";
    public static final String NO_TRAILS_MESSAGE_ID = "noTrails";
    public static final String NO_POIS_MESSAGE_ID = "noPois";

    private final MapMessageOrganizer mapMessageOrganizer;
    private final NewMapControl mapControl;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final FeatureAvailabilityManager featuresAvailabilityManager;

    /**
     * One listener is reused by every prompt, so all four prompts behave the same: only the action
     * leads anywhere (the subscribe screen), while cancel and dismiss do nothing here.
     */
    private final MapUI.MessageListener defaultMessageListener = new MapUI.MessageListener() {
        @Override
        public void handleActionSelected() {
            navigationManager.navigateToSubscribeToPro();
        }

        @Override
        public void handleCancelled() {}

        @Override
        public void handleDismissed() {}
    };

    public NewMapFeaturesAvailabilityHandler(MapMessageOrganizer mapMessageOrganizer, NewMapControl mapControl, ResourceManager resourceManager, NavigationManager navigationManager, FeatureAvailabilityManager featuresAvailabilityManager) {
        this.mapMessageOrganizer = mapMessageOrganizer;
        this.mapControl = mapControl;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.featuresAvailabilityManager = featuresAvailabilityManager;
    }

    /**
     * Covers background, trails and POIs but not zoom; the zoom prompt is set only by bounds
     * changes and availability changes.
     */
    public void handleMapReady() {
        checkForMapBackgroundAvailability();
        checkForTrailsAndPOIsAvailability();
    }

    /**
     * Does the same as onVisibleBoundsChanged, for callers that are not registered as the
     * control's listener.
     */
    public void handleVisibleBoundsChanged() {
        checkForMaxAvailableZoom(featuresAvailabilityManager.getMaxAllowedOSMZoom());
    }

    private void checkForMapBackgroundAvailability() {
        if (!featuresAvailabilityManager.canShowMapBackground()) {
            mapMessageOrganizer.addMessage(NO_MAP_BACKGROUND_MESSAGE_ID, resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_GET_OFFLINE_MAP_BACKGROUND), -1, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), true, false, defaultMessageListener);
        } else {
            mapMessageOrganizer.removeMessage(NO_MAP_BACKGROUND_MESSAGE_ID, false);
        }
    }

    /**
     * Strict comparison: with a max allowed zoom of 14, a current zoom of 15 shows the prompt,
     * while 14 or lower removes it.
     */
    private void checkForMaxAvailableZoom(int maxAllowedZoom) {
        if (mapControl.getCurrentOSMZoom() > maxAllowedZoom) {
            mapMessageOrganizer.addMessage(HIGH_RES_MAP_BACKGROUND_MESSAGE_ID, resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_GET_HIGH_RES_MAP_BACKGROUND), -1, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), true, false, defaultMessageListener);
        } else {
            mapMessageOrganizer.removeMessage(HIGH_RES_MAP_BACKGROUND_MESSAGE_ID, false);
        }
    }

    /**
     * Trails and POIs are checked on their own, so either prompt can be present without the other.
     */
    private void checkForTrailsAndPOIsAvailability() {
        if (!featuresAvailabilityManager.canShowTrails()) {
            mapMessageOrganizer.addMessage(NO_TRAILS_MESSAGE_ID, resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SEE_TRAILS), -1, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), true, false, defaultMessageListener);
        } else {
            mapMessageOrganizer.removeMessage(NO_TRAILS_MESSAGE_ID, false);
        }

        if (!featuresAvailabilityManager.canShowPOIs()) {
            mapMessageOrganizer.addMessage(NO_POIS_MESSAGE_ID, resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SEE_POIS), -1, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), true, false, defaultMessageListener);
        } else {
            mapMessageOrganizer.removeMessage(NO_POIS_MESSAGE_ID, false);
        }
    }

    /**
     * The event argument is not read; every check asks the manager again. Unlike handleMapReady,
     * this also re-runs the zoom check and updates the user-location marker, so a plan change is
     * reflected without waiting for the map to move.
     */
    @Override
    public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
        checkForMapBackgroundAvailability();
        checkForMaxAvailableZoom(featuresAvailabilityManager.getMaxAllowedOSMZoom());
        checkForTrailsAndPOIsAvailability();
        mapControl.setUserLocationVisible(featuresAvailabilityManager.isUserLocationVisible());
    }

    /**
     * The corner locations are ignored; only the control's current zoom matters to the check.
     */
    @Override
    public void onVisibleBoundsChanged(Location topLeft, Location bottomRight) {
        checkForMaxAvailableZoom(featuresAvailabilityManager.getMaxAllowedOSMZoom());
    }

    @Override public void onUserScrolledMap() {}
    @Override public void onUserMovedMap(boolean centralize) {}
    /**
     * Taps and touches are not handled here and always return false.
     */
    @Override public boolean onMapTapped(Location point, double screenX, double screenY, double viewportX, double viewportY, Float currentMapOrientation, Float distanceToClikc, List<MapElement> traversedMapElements) { return false; }
    @Override public void onMapElementDragged(String layerId, Location elementPosition) {}
    @Override public boolean onMapElementsTouched(List<String> ids, Location point) { return false; }
    @Override public void onUserLocationTouched(Location userLocation) {}
    @Override public void onMapElementDropped(String layerId, Location elementPosition) {}
}
