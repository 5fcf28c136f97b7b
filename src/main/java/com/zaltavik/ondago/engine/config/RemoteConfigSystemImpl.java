/*
 * Wraps Firebase Remote Config behind the RemoteConfigSystem interface. The constructor applies
 * default settings and starts a first fetch. fetchValues activates fetched values on success and
 * then, whether or not the fetch succeeded, sets the shared volatile initialized flag before
 * notifying its optional callback. call waits on that flag: it runs the callback at once when the
 * flag is set, and otherwise polls on a background task until a fetch has completed.
 * getStringConfig reads whatever values are active at the moment it is called.
 */
package com.zaltavik.ondago.engine.config;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.raldelio.ondagocommon.config.RemoteConfigSystem;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.Map;

public class RemoteConfigSystemImpl implements RemoteConfigSystem {

    private FirebaseRemoteConfig config;
    /**
     * volatile because the fetch completion listener writes it on one thread while the polling
     * loop in call reads it on another.
     */
    private volatile boolean initialized;

    /**
     * Nothing in this class sets it to true, so fetches use 43200 seconds as the cache expiration.
     */
    private boolean devMode = false;

    public RemoteConfigSystemImpl() {
        config = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        config.setConfigSettingsAsync(configSettings);

        // The constructor passes no callback; this first fetch only serves to set initialized,
        // which call waits on.
        fetchValues(null);
    }

    @Override
    public void fetchValues(final RemoteConfigSystemCallback remoteConfigSystemCallback) {
        // Expiration is in seconds: a fetch within this window after the last successful one is
        // served from the cache instead of the server.
        long cacheExpiration = devMode ? 30 : 43200; // 12 hours
        config.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            config.activate();
                        }
                        // Set even after a failed fetch, so callers blocked in call are released
                        // instead of polling forever.
                        initialized = true;
                        if(remoteConfigSystemCallback != null) {
                            remoteConfigSystemCallback.onReady();
                        }
                    }
                });
    }

    @Override
    public void setDefaultValues(Map<String, Object> defaultValuesMap) {
        config.setDefaultsAsync(defaultValuesMap);
    }

    @Override
    public void call(final RemoteConfigSystemCallback remoteConfigSystemCallback) {
        // A callback registered before the first fetch completes is deferred; after that it runs
        // synchronously on the caller's thread.
        if(!initialized) {
            AsyncUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    // Checks the flag every 50 ms; the second runnable, which logs and fires
                    // onReady, is the second argument of AsyncUtils.runAsync.
                    while (!initialized) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Log.d("RemoteConfigSystemImpl", "stopped sleeping...");
                    remoteConfigSystemCallback.onReady();
                }
            });
        } else {
            remoteConfigSystemCallback.onReady();
        }
    }

    @Override
    public String getStringConfig(String key) {
        return config.getString(key);
    }
}
