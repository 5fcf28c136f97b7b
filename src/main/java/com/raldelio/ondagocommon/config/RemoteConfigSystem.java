/*
 * Abstracts a remote key-value configuration store: defaults are registered, fetchValues refreshes
 * the values, call runs a callback when the values can be read, and getStringConfig reads one key.
 */
package com.raldelio.ondagocommon.config;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.Map;

public interface RemoteConfigSystem {

    void setDefaultValues(Map<String,Object> defaultValues);
    void fetchValues(RemoteConfigSystemCallback callback);
    void call(RemoteConfigSystemCallback callback);
    String getStringConfig(String key);

    interface RemoteConfigSystemCallback {
        public void onReady();
        public void handleFailure(OndagoError error);
    }
}
