/*
 * Builds the contents of the Google Maps info window for markers that carry a
 * MapControl.MapControlObject tag. The tag is set on each marker by MapViewControlClusterRenderer.
 * The window shows the object's icon, the marker's title and snippet, and a more-info button only
 * when the object has an action link. One inflated popup view is reused and refilled for each
 * marker.
 */
package com.zaltavik.ondago.engine.ui.control.map;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.raldelio.ondagocommon.ui.control.MapControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;

public class GoogleMapInfoWindowAdapterImpl implements GoogleMap.InfoWindowAdapter {
    private final LayoutInflater inflater;
    private View popup = null;

    public GoogleMapInfoWindowAdapterImpl(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Returning null keeps the default window frame and makes Maps call getInfoContents for the
     * inner content.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        MapControl.MapControlObject mapControlObject = (MapControl.MapControlObject) marker.getTag();

        // Untagged markers get null, which lets Maps draw its default title and snippet contents.
        if(mapControlObject == null) {
            return null;
        }

        // The popup view is inflated once and reused for every marker
        if (popup == null) {
            // No parent is given, because Maps takes the returned view and renders it itself.
            popup = inflater.inflate(R.layout.popup_google_maps, null);
        }

        final ImageViewEx iconImageView = popup.findViewById(R.id.icon_image);
        // The info window is a static snapshot, so show it again once the image has loaded
        iconImageView.setImage(mapControlObject.getIcon(),
                new ImageViewEx.ImageLoadedListener() {
                    @Override
                    public void handleImageLoaded() {
                        // Reopens the window only if it is still open, so a window the user has
                        // closed does not pop back up.
                        if(marker.isInfoWindowShown()){
                            marker.showInfoWindow();
                        }
                    }
                });

        TextView titleTextView = popup.findViewById(R.id.title_label);
        titleTextView.setText(marker.getTitle());

        TextView summaryTextView = popup.findViewById(R.id.summary_label);
        summaryTextView.setText(marker.getSnippet());

        ImageView moreInfoButton = popup.findViewById(R.id.more_info_button);
        // Only the button's visibility is tied to the action link here; handling the tap is not
        // part of this adapter.
        if(mapControlObject.getActionLink() == null) {
            moreInfoButton.setVisibility(View.GONE);
        }else{
            moreInfoButton.setVisibility(View.VISIBLE);
        }

        return popup;
    }
}
