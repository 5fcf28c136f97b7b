// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), whose API no registry here serves:
// the native-ad loader. No ad is ever delivered: each load finishes with a "no fill" error sent to the
// AdListener (isLoading() is false by then).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;
    private int pendingLoads;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.adListener = builder.adListener;
    }

    public boolean isLoading() {
        return pendingLoads > 0;
    }

    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        pendingLoads++;
        AdRequests.post(() -> {
            pendingLoads--;
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequests.noFill());
            }
        });
    }

    public static class Builder {

        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
