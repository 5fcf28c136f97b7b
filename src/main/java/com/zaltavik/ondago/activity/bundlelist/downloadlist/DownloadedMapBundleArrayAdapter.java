/*
 * Binds each MapBundle to a row in the list of downloaded bundles, showing an icon, a localized
 * name and a delete button. getView reuses recycled rows. It first clears any icon left from the
 * previous item and cancels that item's pending Volley image request, which is kept as a view tag.
 * It then fills the icon from embedded base64 data or, when there is none, from a URL through the
 * shared ImageLoader. Delete taps go to the listener set through the setter; with no listener set,
 * a tap does nothing.
 */
package com.zaltavik.ondago.activity.bundlelist.downloadlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.utils.BitmapUtils;

import java.util.List;

public class DownloadedMapBundleArrayAdapter extends ArrayAdapter<MapBundle> {

    //==============================================================================================
    //
    //	LISTENER

    public interface DownloadedMapBundleArrayAdapterListener {
        /**
         * Receives the bundle of the row whose delete button was tapped.
         */
        void onDeleteMapBundle(MapBundle mapBundle);
    }

    //==============================================================================================
    //
    //	CLASS VARIABLES

    private DownloadedMapBundleArrayAdapterListener listener;

    //==============================================================================================

    public DownloadedMapBundleArrayAdapter(Context context, List<MapBundle> mapBundles) {
        // Resource id 0 is passed because getView always inflates its own layout, so
        // ArrayAdapter's default view creation is never reached.
        super(context, 0, mapBundles);
    }

    //==============================================================================================
    //
    //	SETTER AND GETTER

    public void setDownloadedMapBundleArrayAdapterListener(
        DownloadedMapBundleArrayAdapterListener listener) {
        // Can be called after rows are shown, because click handlers read this field at click
        // time, not when the row is bound.
        this.listener = listener;
    }

    //==============================================================================================

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new engine instance is made for every row and is used here only to read the content
        // display language for the name.
        OndagoEngine ondagoEngine = OndagoEngine.newInstance(getContext());

        // Get the data item for this position
        final MapBundle mapBundle = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_downloaded_map_bundle, parent, false);
        }

        ImageView mapBundleIconImageView = convertView.findViewById(R.id.mapBundleIconImageView);
        // Rows are recycled, so the previous item's image is cleared and its in-flight request is
        // cancelled below; otherwise a late response could paint the old item's icon into this
        // row.
        mapBundleIconImageView.setImageBitmap(null);
        // The view id itself is the tag key; the value is the ImageContainer stored when a URL
        // request was started for this view.
        Object pendingRequest = mapBundleIconImageView.getTag(R.id.mapBundleIconImageView);
        if (pendingRequest instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) pendingRequest).cancelRequest();
        }
        mapBundleIconImageView.setTag(R.id.mapBundleIconImageView, null);

        // Find the right icon
        MultiValue<String> iconBase64 = mapBundle.getIconImageBase64();
        if (iconBase64 != null) {
            // Embedded data takes priority over the URL, and only the "2x" variant is used.
            Bitmap iconImage = BitmapUtils.generateBitmapFromBase64(iconBase64.get("2x"));
            mapBundleIconImageView.setImageBitmap(iconImage);
        } else {
            // Otherwise load the icon from its URL
            MultiValue<NetworkUrl> iconImageUrl = mapBundle.getIconImageUrl();
            if (iconImageUrl != null) {
                NetworkUrl networkUrl = iconImageUrl.get("2x");
                if (networkUrl != null) {
                    ImageLoader imageLoader = OndagoApplication.sharedInstance().getImageLoader();
                    ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer
                            imageContainer, boolean isImmediate) {
                            // Volley's ImageLoader may call this at once with a null bitmap when
                            // the image is not cached yet, so only a real bitmap replaces the
                            // cleared image.
                            Bitmap bitmap = imageContainer.getBitmap();
                            if (bitmap != null) {
                                mapBundleIconImageView.setImageBitmap(bitmap);
                            }
                        }

                        // Errors are ignored, and the icon stays empty.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    };
                    // Stores the returned container so the next reuse of this view can cancel the
                    // request.
                    mapBundleIconImageView.setTag(R.id.mapBundleIconImageView,
                        imageLoader.get(networkUrl.getResolvedUrl(), listener));
                }
            }
        }

        // Name
        TextView mapBundleNameTextView =
            (TextView) convertView.findViewById(R.id.mapBundleNameTextView);
        MultiValue<String> mapBundleName = mapBundle.getName();
        // The name variant is chosen by the current content display language setting.
        mapBundleNameTextView.setText(
            mapBundleName.get(ondagoEngine.settingsManager().getContentDisplayLanguage()));

        Button deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
        // A new listener is attached on every bind so it captures this position's bundle, not the
        // one the recycled view showed before.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteMapBundle(mapBundle);
                }
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }
}
