/*
 * Adapts a Google Maps SupportMapFragment to the app's MapControl interface, turning map objects
 * into plain markers or clustered items and turning map events into listener calls. The
 * constructor waits for the map, then builds a ClusterManager with a custom renderer and wires
 * marker clicks, info-window clicks and closes, camera moves and map taps to whichever listeners
 * are set when each event fires. Callers build an object with newObject and pass it to addObject,
 * which turns its icon into a Bitmap and hands the result to addMarker. addMarker files each
 * clustered item or plain marker under the object id, so removeObject can find it later. Most
 * operations reach the GoogleMap through getMapAsync, so they run once the map is ready rather
 * than at call time.
 */
package com.zaltavik.ondago.engine.ui.control.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.ui.control.MapControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.graphics.AsyncDrawable;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapViewControlImpl implements MapControl {
    /**
     * Used as the equatorial radius in meters: getZoomLevelForMetersWide multiplies it by 2π to
     * get the circumference.
     */
    private static final int EQUATOR_LENGTH = 6378140;
    /**
     * The listener fields are read when each event fires, not when it is wired, so setting them
     * after the map is ready still works; a null listener means the event is ignored.
     */
    private MapControl.OnMapObjectSelectedListener onMapObjectSelectedListener;
    private MapControl.OnMapObjectCalloutListener onMapObjectCalloutListener;
    private MapControl.OnUserLocationDisplayedListener onUserLocationDisplayedListener;
    private MapControl.OnMapMoveListener onMapMoveListener;
    private MapControl.OnMapTouchListener onMapTouchListener;

    /**
     * Stays null until the constructor's map-ready callback runs; refresh checks for that before
     * reclustering.
     */
    private ClusterManager<ClusterItemImpl> clusterManager;
    /**
     * Holds non-clustered markers per object id. addMarker removes any earlier markers for the
     * same id before adding, so each list ends up holding one marker.
     */
    private HashMap<String, List<Marker>> markersById = new HashMap<String, List<Marker>>();
    /**
     * Holds clustered items per object id. Nothing is replaced here, so adding the same id twice
     * leaves two items in the list, and removeObject removes both.
     */
    private HashMap<String, List<ClusterItemImpl>> clusterItemsById = new HashMap<String, List<ClusterItemImpl>>();

    /**
     * No GoogleMap reference is kept; every map access goes through this fragment's getMapAsync.
     */
    private SupportMapFragment control;
    private String id;

    public MapViewControlImpl(final SupportMapFragment control) {
        super();
        this.control = control;
        // The cluster manager and every map listener are set up here once, when the map first
        // becomes ready.
        control.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                clusterManager = new ClusterManager<>(control.getContext(), googleMap);
                clusterManager.setRenderer(new MapViewControlClusterRenderer(control.getContext(), googleMap, clusterManager));
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // The cluster manager acts as the camera-idle listener, so clusters are recomputed
                // each time a pan or zoom ends.
                googleMap.setOnCameraIdleListener(clusterManager);
                googleMap.setInfoWindowAdapter(new GoogleMapInfoWindowAdapterImpl(control.getActivity().getLayoutInflater()));
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (onMapObjectCalloutListener != null) {
                            // The cast relies on addMarker receiving the MapControlObject as the
                            // marker tag.
                            onMapObjectCalloutListener.onMapObjectCalloutTouched((MapControlObject) marker.getTag());
                        }
                    }
                });
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (onMapObjectSelectedListener != null) {
                            onMapObjectSelectedListener.onMapObjectSelected((MapControlObject) marker.getTag());
                            return true;
                        }
                        return false;
                    }
                });
                googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        // Closing an info window is reported as deselecting the object whose
                        // marker owns that window.
                        if (onMapObjectSelectedListener != null) {
                            onMapObjectSelectedListener.onMapObjectUnselected((MapControlObject) marker.getTag());
                        }
                    }
                });
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (onMapMoveListener != null) {
                            onMapMoveListener.onMapMove();
                        }
                    }
                });
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // This fires only for taps on the map itself, since marker taps go to the
                        // marker click listener.
                        if (onMapTouchListener != null) {
                            onMapTouchListener.onMapTouched();
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void showUserCurrentLocation() {
        control.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
                // Location display is enabled only when an activity is current and either fine or
                // coarse location is granted; otherwise nothing happens and the listener is not
                // called.
                if(baseActivity != null &&
                        (ActivityCompat.checkSelfPermission(
                                baseActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                       == PackageManager.PERMISSION_GRANTED
                       || ActivityCompat.checkSelfPermission(
                                baseActivity,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                           == PackageManager.PERMISSION_GRANTED)) {
                    googleMap.setMyLocationEnabled(true);
                    // The listener fires as soon as display is enabled, not when a location fix
                    // arrives.
                    if (onUserLocationDisplayedListener != null) {
                        onUserLocationDisplayedListener.onUserLocationDisplayed();
                    }
                }
            }
        });
    }

    @Override
    public void hideUserCurrentLocation() {
        control.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Disabling needs no permission check, so this runs whatever the permission state.
                googleMap.setMyLocationEnabled(false);
            }
        });
    }

    @Override
    public MapControl.MapControlObject newObject(String id, String name, String summary, String actionLink, Location location, double distance, GenericBitmap icon,
                                                 GenericBitmap mapIcon, boolean clusterable) {
        // The object is only built here; it reaches the map only through addObject.
        return new MapControlObjectImpl(id, name, summary, actionLink, location, distance, icon, mapIcon, clusterable);
    }

    @Override
    public void addObject(final MapControl.MapControlObject mapControlObject) {
        control.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // These values are captured as final locals because an async icon load may use
                // them later from its callback.
                final String id = mapControlObject.getId();
                final String title = mapControlObject.getName();
                String distanceStr = OndagoApplication.sharedInstance().getEngine().resourceManager().formatDistance(mapControlObject.getDistance());
                // With a summary "Old town" and a formatted distance D, the snippet becomes "Old
                // town - D"; with a null summary it is just D.
                final String summaryStr = mapControlObject.getSummary() != null ? mapControlObject.getSummary() + " - " + distanceStr : distanceStr;

                Location location = mapControlObject.getLocation();
                // The object's location must be non-null, since its coordinates are read directly.
                final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

                if (mapControlObject.getMapIcon() != null) {
                    // The cast assumes every map icon is a GenericBitmapImpl; another
                    // GenericBitmap type would throw ClassCastException.
                    final GenericBitmapImpl genericBitmap = (GenericBitmapImpl)mapControlObject.getMapIcon();

                    // For an async drawable the marker is added only when loading completes,
                    // inside the callback. If the callback gets null, no marker is added at all.
                    if (genericBitmap.getDrawable() != null && genericBitmap.getDrawable() instanceof AsyncDrawable) {
                        AsyncDrawable asyncDrawable = (AsyncDrawable)genericBitmap.getDrawable();
                        asyncDrawable.setLoadCompletedCallback(new AsyncDrawable.LoadCompletedCallback() {
                            @Override
                            public void handleLoadCompleted(Drawable drawable) {
                                if (drawable instanceof BitmapDrawable) {
                                    float density = OndagoApplication.sharedInstance().getApplicationContext().getResources().getDisplayMetrics().density;
                                    Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
                                    // Bitmap results are scaled to the declared size times density
                                    // times 1.5; a 24×24 size at density 2 gives a 72×72 pixel
                                    // icon.
                                    bmp = Bitmap.createScaledBitmap(bmp, Math.round(genericBitmap.getSize().getWidth() * density * 1.5f), Math.round(genericBitmap.getSize().getHeight() * density * 1.5f), false);
                                    addMarker(googleMap, id, title, summaryStr, position, bmp, mapControlObject.isClusterable(), mapControlObject);
                                }
                                else if (drawable != null) {
                                    Bitmap bmp;
                                    // Drawables with no intrinsic size, such as plain colour
                                    // drawables, are rendered into a 1×1 bitmap, which the scaling
                                    // step below then stretches.
                                    if( drawable.getIntrinsicWidth()>0 && drawable.getIntrinsicHeight()>0) {
                                        bmp = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    } else {
                                        bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                                    }
                                    Canvas canvas = new Canvas(bmp);
                                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    drawable.draw(canvas);
                                    float density = control.getContext().getResources().getDisplayMetrics().density;
                                    // Unlike the BitmapDrawable branch, this scale uses density
                                    // alone; a 24×24 size at density 2 gives 48×48 pixels.
                                    bmp = Bitmap.createScaledBitmap(bmp, Math.round(genericBitmap.getSize().getWidth() * density), Math.round(genericBitmap.getSize().getHeight() * density), false);
                                    addMarker(googleMap, id, title, summaryStr, position, bmp, mapControlObject.isClusterable(), mapControlObject);
                                }
                            }
                        });
                    } else if (genericBitmap.getBitmap() != null) {
                        // A ready bitmap is used at its own size. If the icon has neither an async
                        // drawable nor a bitmap, no marker is added.
                        addMarker(googleMap, id, title, summaryStr, position, genericBitmap.getBitmap(), mapControlObject.isClusterable(), mapControlObject);
                    }
                } else {
                    // With no map icon a null bitmap is passed, so a plain marker gets the map's
                    // default pin.
                    addMarker(googleMap, id, title, summaryStr, position, null, mapControlObject.isClusterable(), mapControlObject);
                }
            }
        });
    }

    /**
     * Places one object on the map, either as an item of the cluster manager or as a standalone
     * marker, and records it under its id for later removal.
     */
    private void addMarker(GoogleMap googleMap, String id, String title, String snippet, LatLng position, Bitmap bmp, boolean clusterable, Object tag) {
        if (clusterable) {
            ClusterItemImpl clusterItem = new ClusterItemImpl(position, title, snippet, bmp, tag);
            // The item is not drawn until the cluster manager reclusters, which happens when the
            // camera goes idle or when refresh is called.
            clusterManager.addItem(clusterItem);

            List<ClusterItemImpl> clusterItems = clusterItemsById.get(id);
            if(clusterItems == null) {
                clusterItems = new ArrayList<ClusterItemImpl>();
                clusterItemsById.put(id, clusterItems);
            }
            clusterItems.add(clusterItem);
        } else {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(position)
                    .title(title)
                    .snippet(snippet);

            if (bmp != null) {
                markerOptions.icon(BitmapDescriptorFactory.
                        fromBitmap(bmp));
            }
            // Removing markers already filed under this id keeps a repeated addObject from leaving
            // duplicates on the map.
            if(markersById.containsKey(id)) {
                List<Marker> markers = markersById.remove(id);
                if(markers != null) {
                    for (Marker m : markers) {
                        m.remove();
                    }
                }
            }

            Marker marker = googleMap.addMarker(markerOptions);
            // The tag is what the click, info-window and close listeners cast back to a
            // MapControlObject.
            marker.setTag(tag);

            List<Marker> markers = markersById.get(id);
            if(markers == null) {
                markers = new ArrayList<Marker>();
                markersById.put(id, markers);
            }
            markers.add(marker);
        }
    }

    @Override
    public void removeObject(final String id) {
        // The clustered branch runs at once on the calling thread without waiting for the map. An
        // id found here is never looked up in markersById.
        if (clusterItemsById.containsKey(id)) {
            List<ClusterItemImpl> markers = clusterItemsById.remove(id);
            if(markers != null) {
                for (ClusterItemImpl m : markers) {
                    // An item may have no marker recorded yet, for example while it is hidden
                    // inside a cluster, so only markers that exist are removed directly.
                    if (m.getMarker() != null) {
                        m.getMarker().remove();
                    }
                    clusterManager.removeItem(m);
                }
            }
        } else {
            // Plain markers are removed only after the map is ready, so this part runs later than
            // the call itself.
            control.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    List<Marker> markers = markersById.remove(id);
                    if(markers != null) {
                        for (Marker m : markers) {
                            m.remove();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void centerOnUserLocation(float levelOfZoom) {
        control.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The camera moves only when a location is reported; a null location, or one that
                // never arrives, leaves it where it is.
                OndagoApplication.sharedInstance().getEngine().gpsManager().updateLastKnownLocation(
                        new GPSManager.GPSManagerLocationListener() {
                            @Override
                            public void handleNewLocationReceived(Location location, double horizontalAccuracy, double verticalAccuracy, boolean lowAccuracy) {
                                if (location != null) {
                                    googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( new LatLng(location.getLatitude(), location.getLongitude()), levelOfZoom ) );
                                }
                            }

                            @Override
                            public void handleGPSAvailability(boolean isAvailable) {
                            }
                        });
            }
        });
    }

    @Override
    public void centerOnLocation(final Location location, double metersWide) {
        // The zoom is computed on the calling thread from the fragment view's width, so the view
        // must exist and have been laid out.
        DisplayMetrics displayMetrics = control.getResources().getDisplayMetrics();

        // The width is converted to dp before use: a 1080 pixel view at density 2.5 gives 432. For
        // 1000 m at the equator, log2(432 × 40075004 / 256000) ≈ 16.05.
        final double zoomLevel =
                getZoomLevelForMetersWide(metersWide,
                        control.getView().getWidth() / displayMetrics.density,
                        location.getLatitude());

        // The camera animation is posted to the main thread, which is where the map expects camera
        // calls.
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                control.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), (float) zoomLevel));
                    }
                });
            }
        }, control.getContext());
    }

    @Override
    public void setOnMapObjectSelectedListener(MapControl.OnMapObjectSelectedListener onMapObjectSelectedListener) {
        this.onMapObjectSelectedListener = onMapObjectSelectedListener;
    }

    @Override
    public void setOnMapObjectCalloutListener(MapControl.OnMapObjectCalloutListener onMapObjectCalloutListener) {
        this.onMapObjectCalloutListener = onMapObjectCalloutListener;
    }

    @Override
    public void setOnUserLocationDisplayedListener(MapControl.OnUserLocationDisplayedListener onUserLocationDisplayedListener) {
        this.onUserLocationDisplayedListener = onUserLocationDisplayedListener;
    }

    @Override
    public void setOnMapMoveListener(OnMapMoveListener onMapMoveListener) {
        this.onMapMoveListener = onMapMoveListener;
    }

    @Override
    public void setOnMapTouchedListener(OnMapTouchListener onMapTouchListener) {
        this.onMapTouchListener = onMapTouchListener;
    }

    @Override
    public void show(boolean animated) {
        // The animated flag is not used; visibility changes at once, and nothing happens while the
        // fragment has no view.
        if (control.getView() != null) {
            control.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide(boolean animated) {
        if (control.getView() != null) {
            control.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {
        // Only the selection, callout and user-location listeners are cleared; the move and touch
        // listeners stay as they were.
        onMapObjectSelectedListener = null;
        onMapObjectCalloutListener = null;
        onUserLocationDisplayedListener = null;
    }

    @Override
    public void refresh() {
        // Reclusters on the main thread so that items added since the last camera idle get drawn;
        // before the map is ready this does nothing.
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (clusterManager != null) {
                    clusterManager.cluster();
                }
            }
        }, control.getContext());
    }

    /**
     * Zoom is log2(mapWidthPx * C / (metersWide * 256)), where C is 2π times EQUATOR_LENGTH scaled by
     * cos(latitude) and 256 is the world's width in units at zoom 0. For example, at latitude 0
     * with 400 units and 1000 m, log2(400 * 2π * 6378140 / 256000) = log2(62617.2) ≈ 15.93. Doubling
     * metersWide lowers the zoom by exactly 1.
     */
    private double getZoomLevelForMetersWide(double metersWide, double mapWidthPx, double latitude) {
        double earthCircumMeters = 2 * Math.PI * EQUATOR_LENGTH * Math.cos(latitude * Math.PI / 180);
        return Math.log(mapWidthPx * earthCircumMeters / (metersWide * 256)) / Math.log(2);
    }

    /**
     * Holds one map object's data and is created only by newObject; every field is set once in the
     * constructor, and invalidateMapObject and setOccludable do nothing in this version.
     */
    private class MapControlObjectImpl implements MapControl.MapControlObject {
        private final String id;
        private final String name;
        private final String summary;
        private final String actionLink;
        private final Location location;
        private final double distance;
        private final GenericBitmap icon;
        private final GenericBitmap mapIcon;
        private boolean clusterable;

        public MapControlObjectImpl(String id, String name, String summary, String actionLink, Location location, double distance, GenericBitmap icon, GenericBitmap mapIcon, boolean clusterable) {
            this.id = id;
            this.name = name;
            this.summary = summary;
            this.actionLink = actionLink;
            this.location = location;
            this.distance = distance;
            this.icon = icon;
            this.mapIcon = mapIcon;
            this.clusterable = clusterable;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public String getActionLink() {
            return actionLink;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public double getDistance() {
            return distance;
        }

        @Override
        public GenericBitmap getIcon() {
            return icon;
        }

        @Override
        public GenericBitmap getMapIcon() {
            return mapIcon;
        }

        @Override
        public boolean isClusterable() {
            return clusterable;
        }

        @Override
        public void invalidateMapObject() {
        }

        @Override
        public void setOccludable(boolean occludable) {
        }
    }


    /**
     * Carries a clustered object's position, texts, ready-made icon bitmap and tag to the cluster
     * renderer. removeObject reads the marker recorded on it with setMarker to take that marker
     * off the map.
     */
    public static class ClusterItemImpl implements ClusterItem {
        private LatLng position;
        private String title;
        private String snippet;
        /**
         * The bitmap is already scaled by addObject, or null when the object had no map icon.
         */
        private Bitmap mapIcon;
        private Object tag;
        /**
         * Null until setMarker records one; removeObject checks for null before removing it.
         */
        private Marker marker;

        public ClusterItemImpl(LatLng coordinate, String name, String summary, Bitmap mapIcon, Object tag) {
            this.position = coordinate;
            this.title = name;
            this.snippet = summary;
            this.mapIcon = mapIcon;
            this.tag = tag;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }

        public Bitmap getMapIcon() {
            return mapIcon;
        }

        public Object getTag() {
            return tag;
        }

        public Marker getMarker() {
            return marker;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }
    }
}
