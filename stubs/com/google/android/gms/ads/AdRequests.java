// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), whose API no registry here serves:
// what every load does here: there is no ad server, so a load ends, on the main thread, with a "no fill"
// error passed to the listener the caller gave.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdRequests {

    static final String DOMAIN = "com.google.android.gms.ads";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdRequests() {
    }

    static LoadAdError noFill() {
        return new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", DOMAIN);
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
