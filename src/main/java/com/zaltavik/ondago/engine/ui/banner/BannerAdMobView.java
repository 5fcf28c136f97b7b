/*
 * A container that holds at most one AdMob banner, anchored at the bottom and centred
 * horizontally. Setting a different ad unit id replaces the banner and loads a fresh ad. Setting
 * the same id again leaves the current ad in place.
 */
package com.zaltavik.ondago.engine.ui.banner;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdMobView extends RelativeLayout {
    private AdView adView;
    private String adUnitId;

    public BannerAdMobView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // TextUtils.equals accepts nulls, so while no id has been stored, passing null does
        // nothing.
        if (!TextUtils.equals(this.adUnitId, adUnitId)) {
            if (adView != null) {
                removeView(adView);
                // The old banner is detached and destroyed before a new one is built, so only one
                // AdView exists at a time.
                adView.destroy();
            }

            adView = new AdView(getContext());
            adView.setAdSize(AdSize.SMART_BANNER);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            adView.setLayoutParams(layoutParams);

            addView(adView);

            // The unit id must be set on the AdView before loadAd is called.
            adView.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            this.adUnitId = adUnitId;
        }
    }
}
