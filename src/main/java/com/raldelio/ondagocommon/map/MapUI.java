/*
 * Contract a map screen exposes to the rest of the map code: accessors for its detail and
 * edit-workflow controllers, element factory, spec, projection and message views, plus show and
 * hide calls for its side panels. It also offers queries on editing state, orientation, bounds and
 * panel state, and the buttons it owns. Nested callback interfaces let callers learn when a panel
 * action finishes, when an action icon's button is ready, how a message was closed, and when the
 * visible bounds change.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.application.map.detail.DetailController;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.map.message.MapMessageOrganizer;
import com.raldelio.ondagocommon.map.message.MapMessageView;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

public interface MapUI {

    /**
     * Receives the ButtonControl once its action icon has loaded.
     */
    interface ActionIconLoadedCallback {
        void handleCompleted(ButtonControl ctl);
    }

    DetailController<MapElement> detailController();

    /**
     * Passed to showHTMLPanel and the show panel methods to report that the panel action has
     * finished.
     */
    interface ActionCompletedCallback {
        void handleCompleted();
    }

    /**
     * Covers the three ways a map message can end: cancelled, dismissed, or its action selected.
     */
    interface MessageListener {
        void handleCancelled();
        void handleDismissed();
        void handleActionSelected();
    }

    interface MapInteractionListener {
        /**
         * The visible region is given as its top-left and bottom-right corners plus the current
         * zoom.
         */
        void handleMapVisibleBoundsChanged(Location topLeft, Location bottomRight, float zoom);
    }

    EditMapWorkflowController editMapWorkflowController();

    MapElementFactory mapElementFactory();
    MapSpec getMapSpec();
    MapMessageView messageView();
    ProjectionProxy getProjectionProxy();
    MapMessageOrganizer getMessageOrganizer();

    void showHTMLPanel(String url, boolean bool, ActionCompletedCallback callback);

    void refreshMapTileset();

    void previewDetailPanel();

    void hideDetailPanel(boolean animated);
    void hideHTMLPanel();
    void hideHamburgerMenuPanel();
    void hideLayersPanel();
    boolean hideRecordActivityPanel();
    void hideGPSRecorderPanel();
    void hideRouteListPanel();
    void hideDynamicViewPanel();
    void hideMapTilesetListPanel();
    void hideSearchPanel();
    void showMapTilesetListPanel();
    void showDynamicViewPanel(DynamicViewTab view, ActionCompletedCallback callback);

    void showRoutingPanel(Route route, ActionCompletedCallback callback);
    void showSearchPanel(ActionCompletedCallback callback);
    void showRecordActivityPanel(String title, String imgName, String buttonTitle, boolean needsID, ActionCompletedCallback callback);
    void showGPSRecorderPanel(String title, String buttonTitle, ActionCompletedCallback callback);

    boolean isCurrentlyEditingShape();
    boolean isCurrentlyEditingAnnotation();

    void openDetailPanel();

    boolean isDeviceInLandscapeMode();

    ButtonControl centerOnUserLocation();

    ButtonControl layersButton();

    ButtonControl driveModeButton();
    ButtonControl routingButton();

    /**
     * Registers the MapInteractionListener that receives the visible-bounds changes.
     */
    void setMapUserInterfaceListener(MapInteractionListener listener);
    boolean areSidePanelsClosed();

    NewMapControl mapControl();
    boolean isWithinMapBounds(Location loc);
    Location getSelectionIndicatorLocation();
    void centerOnUserLocationMovedMap(boolean bool);
    void showOKWithDoNotShowAgainAlert(String title, String message, long id, AlertWithButtonsControl.OnCloseListener onCloseListener);
}
