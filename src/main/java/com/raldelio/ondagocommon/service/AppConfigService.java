/*
 * Loads the remote app configuration stored at /appConfig through Firebase, converts it to an
 * AppConfig and copies selected settings into the shared ApplicationConfiguration before handing
 * the result to the caller. Anything other than a JSON map is reported as a successful load with a
 * null config, so callers must handle null on success.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2AppConfigConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.AppConfig;
import com.raldelio.ondagocommon.utils.ArrayUtils;

public class AppConfigService {

    private final FirebaseManager firebaseManager;
    /**
     * Shared settings object: it supplies the converter's startup lock suffix and also receives
     * the server and landing page settings from each loaded config.
     */
    private final ApplicationConfiguration applicationConfiguration;

    public AppConfigService(
            FirebaseManager firebaseManager,
            ApplicationConfiguration applicationConfiguration) {
        this.firebaseManager = firebaseManager;
        this.applicationConfiguration = applicationConfiguration;
    }

    public void loadConfig(final BaseOndagoAPIService.ReadCallback<AppConfig> callback) {
        FirebaseQuery query = new FirebaseQuery(
                ArrayUtils.newList(
                        new String[]{"/appConfig"}
                ),
                true,
                true,
                false,
                null,
                null,
                null,
                null
        );

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                callback.handleFailure(error);
            }

            @Override
            public void handleDataChanged(JSON data) {
                // Covers both missing data and a list or scalar value at the path.
                if (data == null || !(data instanceof JSONMap)) {
                    callback.handleSuccess(null);
                    return;
                }

                AppConfig config = new V2AppConfigConverter(
                        applicationConfiguration.getAppConfigStartupLockSuffix()
                ).convert((JSONMap) data);

                // Settings are applied before the callback runs, so code reacting to success
                // already sees them.
                applicationConfiguration.setConnectOnlyToAllowedServers(config.isConnectOnlyToAllowedServers());
                applicationConfiguration.setAllowedServersToConnectWithPrefixes(config.getAllowedServersToConnectWithPrefixes());

                // A config without a landing page leaves the one already set in place.
                if (config.getLandingPage() != null) {
                    applicationConfiguration.setLandingPage(config.getLandingPage());
                }

                callback.handleSuccess(config);
            }
        });
    }
}
