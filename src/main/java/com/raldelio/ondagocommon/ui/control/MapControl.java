/*
 * Declares the map contract that shared code drives on each platform. Marker objects come from
 * newObject and are placed with addObject. They are taken off again with removeObject, using the
 * same id string. The camera moves to a given location or to the user's position. Listeners are
 * registered through setters for marker selection, callout touches, map touches, map moves and the
 * display of the user location.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Location;

public interface MapControl extends NativeControl {

    interface MapControlObject extends MapObjectView {
        String getId();
        String getName();
        String getSummary();
        String getActionLink();
        boolean isClusterable();
        GenericBitmap getIcon();
        GenericBitmap getMapIcon();
        Location getLocation();
        double getDistance();
    }

    interface OnMapObjectSelectedListener {
        void onMapObjectSelected(MapControlObject object);
        void onMapObjectUnselected(MapControlObject object);
    }

    interface OnMapObjectCalloutListener {
        void onMapObjectCalloutTouched(MapControlObject object);
    }

    interface OnUserLocationDisplayedListener {
        void onUserLocationDisplayed();
    }

    interface OnMapTouchListener {
        void onMapTouched();
    }

    interface OnMapMoveListener {
        void onMapMove();
    }

    /**
     * The returned object is what addObject accepts, and its id is the key that removeObject later
     * takes.
     */
    MapControlObject newObject(String id, String name, String summary, String actionLink, Location loc, double distance,
                               GenericBitmap icon, GenericBitmap mapIcon, boolean clusterable);

    void addObject(MapControlObject object);
    void removeObject(String id);

    void setOnMapObjectSelectedListener(OnMapObjectSelectedListener listener);
    void setOnMapObjectCalloutListener(OnMapObjectCalloutListener listener);

    void setOnMapMoveListener(OnMapMoveListener listener);

    void centerOnLocation(Location loc, double distance);

    void setOnUserLocationDisplayedListener(OnUserLocationDisplayedListener listener);
    void setOnMapTouchedListener(OnMapTouchListener listener);

    /**
     * The timeout is given in seconds, as a float, so fractions of a second can be passed.
     */
    void centerOnUserLocation(float timeoutInSecond);

    void refresh();

    void showUserCurrentLocation();

    void hideUserCurrentLocation();
}
