/*
 * Renders the cluster items of MapViewControlImpl as map markers, using each item's own bitmap as
 * its icon. After a marker is placed, it links marker and item both ways: the marker gets the
 * item's tag, which GoogleMapInfoWindowAdapterImpl reads, and the item keeps the marker.
 */
package com.zaltavik.ondago.engine.ui.control.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class MapViewControlClusterRenderer extends DefaultClusterRenderer<MapViewControlImpl.ClusterItemImpl> {

    public MapViewControlClusterRenderer(Context context, GoogleMap map, ClusterManager<MapViewControlImpl.ClusterItemImpl> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapViewControlImpl.ClusterItemImpl clusterItem, MarkerOptions markerOptions) {
        Bitmap bitmap = clusterItem.getMapIcon();

        // A null bitmap leaves the library's default marker icon in place.
        if(bitmap != null) markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

        super.onBeforeClusterItemRendered(clusterItem, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(MapViewControlImpl.ClusterItemImpl clusterItem, Marker marker) {
        // The tag must be set here, because the info window adapter reads it to build the popup
        // and shows default contents when it is missing.
        marker.setTag(clusterItem.getTag());
        clusterItem.setMarker(marker);

        super.onClusterItemRendered(clusterItem, marker);
    }
}
