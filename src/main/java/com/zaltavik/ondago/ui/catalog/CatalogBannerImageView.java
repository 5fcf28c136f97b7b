/*
 * Deprecated view for a catalog banner. It shows a bundled default banner first. For banners of
 * type "image", it then loads the first content item's URL for the user's content display language
 * through the application's shared Volley ImageLoader. The loaded bitmap replaces the default when
 * it arrives, while a missing URL, another banner type or a failed request leaves the default
 * showing.
 */
package com.zaltavik.ondago.ui.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.network.UrlLocator;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;

@Deprecated
public class CatalogBannerImageView extends ImageView {

    public CatalogBannerImageView(Context context) {
        this(context, null);
    }

    public CatalogBannerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CatalogBannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The default is set before any lookup, so every path that loads nothing still shows it. The
     * banner must hold at least one content item, because get(0) throws on an empty list.
     */
    public void setup(Banner banner, UrlLocator bannerUrlLocator, SettingsManager settingsManager) {
        this.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_default_catalog_banner));

        if ((banner.getType().equals("image"))) {
            String locale = settingsManager.getContentDisplayLanguage();
            NetworkUrl url = banner.getContent().get(0).getContentUrl().get(locale);
            if (url != null) {
                OndagoApplication.sharedInstance().getImageLoader().get(url.getResolvedUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley can call onResponse immediately with a null bitmap while the
                        // request is still in flight, so only a non-null bitmap replaces the
                        // default.
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            CatalogBannerImageView.this.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }
    }
}
