// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker), which no registry here serves:
// the SDK singleton, holding the application context and the preferences the trackers keep their settings in.
package org.matomo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Matomo {

    private static final String PREFERENCE_FILE_NAME = "org.matomo.sdk";

    private static Matomo instance;

    private final Context context;
    private final SharedPreferences preferences;

    private Matomo(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context);
        }
        return instance;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }
}
