/*
 * Operations the map logic calls on the platform map view. They cover zoom, content offset and
 * centering; adding, showing, hiding, updating and layering map widgets; widget detail and the
 * selection indicator; audio playlist buttons, the banner carousel, credits, tabs and the object
 * list. It extends ZOrderedView.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.application.map.ui.MapObjectListView;
import com.raldelio.ondagocommon.application.map.ui.MapTabContentView;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.map.ZOrderedView;

import java.util.List;

public interface NativeMapController extends ZOrderedView {

    /**
     * Signals that the controller is ready to receive the calls below.
     */
    void handleControllerReady();

    void setZoom(float z);
    float getZoom();
    void setContentOffset(Point contentOffset);
    void centerMapAtPosition(Point pt, boolean animated);
    void centerMapAtLocation(Location location, boolean animated);
    void addTrailsConditionsAction();
    void hideMapObjectListMenuItem();
    void invalidateMap();
    void showCreditsDocument(String url);
    void hideCreditsDocument();

    void invalidateMapTabs();
    void setupRoutingFromDeepLinkIfNecessary(DeepLinkInfo deepLinkInfo);

    void updateLockOnUserPositionStatus(boolean locked);
    void navigateToMapObjectDetail(MapObject targetPointer);
    void adjustGPSAccuracyIndicator(double currentHorizontalAccuracyRadiusInMeters);

    /**
     * Builds the UI from the map bundle, the currently selected bundle item and the map to
     * display.
     */
    void initializeUI(final MapBundle mapBundle, final MapBundleItem currentMapBundleItem, final Map map);
    void clearAllMapWidgets();

    void setSelectedWidget(MapWidget widget, boolean selected);

    void addAudioPlaylistControls();
    void removeAudioPlaylistControls();
    void displayAudioPlaylistPlayButton();
    void displayAudioPlaylistPauseButton();

    void showMapWidgetDetail(List<MapWidget> mapWidgets, float zoom, boolean animated, boolean showOnTop);
    void hideMapWidgetDetail(boolean animated);

    void centerMapOnMapWidget(MapWidget widget, boolean verticalOffset, boolean usePreferredZoom);

    void removeMapWidget(final MapWidget widget);
    /**
     * Widget additions can be bracketed by startAddWidgetTransaction and
     * commitAddWidgetTransaction.
     */
    void addMapWidget(final MapWidget widget, Point coordinates, boolean animated);
    void showWidget(MapWidget widget, Point coordinates);
    void showWidget(MapWidget widget, boolean animated);
    void hideWidget(MapWidget widget, boolean animated);
    void updateMapWidget(MapWidget widget, Point position);

    /**
     * Declared as a start/commit pair around widget additions.
     */
    void startAddWidgetTransaction();
    void commitAddWidgetTransaction();

    MapTabContentView getMapTabContentView();
    MapObjectListView getMapObjectListView();

    /**
     * The counterpart of bringToFront: returns the widget to its original place in the z-order.
     */
    void sendToOriginalZOrder(MapWidget widget);
    void bringToFront(MapWidget widget);

    void showBannerCarouselControl(BannerCarouselControl bannerCarouselControl);
    void hideBannerCarouselControl(BannerCarouselControl bannerCarouselControl);

    /**
     * Shows the selection indicator for a widget at a content point and returns a Point.
     */
    public Point showMapSelectionIndicatorForWidget(MapWidget widget, Point contentPoint);
    void hideMapSelectionIndicator();

}
