/*
 * Shows a map bundle's icon, starting from a bundled default drawable. An embedded base64 icon
 * takes priority and is decoded on the spot. Otherwise the "2x" icon URL is requested through the
 * application's shared Volley ImageLoader. If that request fails and the bundle is installed, the
 * icon bytes stored with the installed bundle are read through the FileManager and decoded
 * instead, so the icon can still appear without a network.
 */
package com.zaltavik.ondago.ui.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.utils.BitmapUtils;

public class MapBundleIconImageView extends ImageView {

    public MapBundleIconImageView(Context context) {
        this(context, null);
    }

    public MapBundleIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapBundleIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both parameters are final because the anonymous listener reads them later in
     * onErrorResponse. Only the "2x" density entry is used from whichever map is present. If the
     * URL map lacks that key, nothing is requested and the default stays.
     */
    public void setup(final MapBundle mapBundle, final FileManager fileManager) {
        setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_default_map_bundle));

        if (mapBundle.getIconImageBase64() != null) {
            Bitmap bitmap = BitmapUtils.generateBitmapFromBase64(mapBundle.getIconImageBase64().get("2x"));
            setImageBitmap(bitmap);
        } else if (mapBundle.getIconImageUrl() != null) {
            NetworkUrl url = mapBundle.getIconImageUrl().get("2x");
            if (url != null) {
                OndagoApplication.sharedInstance().getImageLoader().get(url.getResolvedUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // A null bitmap here is Volley's immediate callback before the image
                        // arrives, so skipping it keeps the default visible.
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Fall back to the icon stored with the installed bundle
                        if (mapBundle.isInstalled()) {
                            byte[] bytes = fileManager.loadInstalledMapBundleIcon(mapBundle);
                            // A missing file (null bytes) or bytes that BitmapFactory cannot
                            // decode (null bitmap) both leave the default icon in place.
                            if (bytes != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null) {
                                    setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
