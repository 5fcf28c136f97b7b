// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), whose API no registry here serves:
// the SDK entry point. There is no ad server here, so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // Nothing to start: there is no ad server.
    }
}
