/*
 * Applies a JSON settings file: three reserved keys give the server address, application number
 * and token, and every other key is copied into the GPS tracker's state. When no user is
 * authenticated yet, it signs in with the token through the authentication service obtained for
 * that server before resolving, and an authentication state provider that reports false is
 * registered during that sign-in. The returned promise resolves with the application number,
 * resolves with null when there is no content or it does not parse to an object, and rejects with
 * the authentication error.
 */
package com.raldelio.ondagocommon.authentication;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.authentication.AuthenticationService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;

public class SettingsCompanionFileManager {
    private final JSONParser jsonParser;
    private final AuthenticationManager authenticationManager;
    private final AuthenticationServiceProvider authenticationServiceProvider;
    private final GPSTracker gpsTracker;
    private final ApplicationConfiguration appConfig;

    public SettingsCompanionFileManager(JSONParser jsonParser, AuthenticationManager authenticationManager, AuthenticationServiceProvider authenticationServiceProvider, GPSTracker gpsTracker, ApplicationConfiguration appConfig) {
        this.jsonParser = jsonParser;
        this.authenticationManager = authenticationManager;
        this.authenticationServiceProvider = authenticationServiceProvider;
        this.gpsTracker = gpsTracker;
        this.appConfig = appConfig;
    }

    /**
     * Example: {"serverAddress":"s","applicationNumber":"7","token":"t","volume":3} sets state
     * field volume to 3 and, once signed in to s with t, resolves "7".
     */
    public Promise<String> processSettingsFileIfNecessary(String settingsFileContent) {
        if(settingsFileContent == null) {
            return Promise.resolve(null);
        }
        return new Promise<>(promiseCallback -> {
            JSONMap settingsMap = jsonParser.parseObject(settingsFileContent);
            if(settingsMap != null) {
                String serverName = settingsMap.getString("serverAddress");
                String applicationNumber = settingsMap.getString("applicationNumber");
                String token = settingsMap.getString("token");
                // Every other key is forwarded to the GPS tracker state
                for(String key : settingsMap.keySet()) {
                    // State fields are written before sign-in and regardless of its outcome.
                    if(!key.equals("serverAddress") && !key.equals("applicationNumber") && !key.equals("token")) {
                        gpsTracker.setStateField(key, settingsMap.get(key));
                    }
                }
                if(!authenticationManager.isUserAuthenticated()) {
                    AuthenticationManager.AuthenticationStateProvider stateProvider = () -> false;
                    // The provider is removed in both the success and the failure handler below,
                    // so it lasts only as long as the sign-in attempt.
                    authenticationManager.addAuthenticationStateProvider(stateProvider);
                    authenticationServiceProvider.getService(serverName, service -> {
                        service.authenticate(token, new AuthenticationService.AuthenticationServiceCallback() {
                            @Override
                            public void handleSuccess(AuthenticatedUser user) {
                                authenticationManager.removeAuthenticationStateProvider(stateProvider);
                                promiseCallback.resolve(applicationNumber);
                            }

                            @Override
                            public void handleFailure(OndagoError e) {
                                authenticationManager.removeAuthenticationStateProvider(stateProvider);
                                promiseCallback.reject(e);
                            }
                        });
                    });
                } else {
                    // Already signed in: the token and server address go unused and the promise
                    // resolves immediately.
                    promiseCallback.resolve(applicationNumber);
                }
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    public interface DoneCallback {
        void handleDone();
    }


}
