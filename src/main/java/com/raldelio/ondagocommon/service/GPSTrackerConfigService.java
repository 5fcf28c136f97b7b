/*
 * Builds the GPS tracker configuration from the Firestore document
 * /systemConfiguration/gpsTracker. The document holds a "default" section and optional sections
 * keyed by server name. The default is converted first, and a matching server section then
 * overrides it field by field through mergeConfigs. The converter needs many managers, so setup
 * must be called with them before loadGPSTrackerConfig receives a document, because until then the
 * converter field is null. A missing document or section falls back to a new GPSTrackerConfig.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.OSSystem;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2GPSTrackerConfigConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.GPSTrackerConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;

public class GPSTrackerConfigService extends BaseOndagoAPIService {

    /**
     * Not final because it is created in setup rather than in the constructor; it stays null until
     * setup runs.
     */
    private V2GPSTrackerConfigConverter converter;
    /**
     * Kept here as well as in the superclass, because setup hands both of these to the converter
     * constructor.
     */
    private final NetworkManager networkManager;
    private final Environment environment;

    public GPSTrackerConfigService(final NetworkManager networkManager, final Environment environment, final FirebaseManager firebaseManager,
                                   final AsyncManager asyncManager, final ApplicationConfiguration applicationConfiguration) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        this.networkManager = networkManager;
        this.environment = environment;
    }

    /**
     * Calling setup again replaces the converter with one built from the new arguments. A load
     * already in flight uses whichever converter is in the field when its response arrives.
     */
    public void setup(NavigationManager navigationManager, InterAppManager interAppManager,
                        AccessCodeManager accessCodeManager, ShareInformationManager shareInformationManager,
                        ResourceManager resourceManager, AlertManager alertManager, MapObjectService mapObjectService,
                        AuthenticationManager authenticationManager, GPSManager gpsManager, ApplicationConfiguration applicationConfiguration,
                        DateFormatter dateFormatter, GPSTracker gpsTracker, GenericBitmapFactory bitmapFactory,
                        EvoualaRestAPIService evoualaRestAPIService, TokenResolver tokenResolver, LocalGPSTracker localGPSTracker,
                        OSSystem osSystem, EventBus eventBus, AsyncManager asyncManager) {
        converter = new V2GPSTrackerConfigConverter(navigationManager, interAppManager, accessCodeManager, shareInformationManager,
                resourceManager, alertManager, mapObjectService, authenticationManager, gpsManager, networkManager, environment,
                applicationConfiguration, dateFormatter, gpsTracker, bitmapFactory, evoualaRestAPIService, tokenResolver,
                localGPSTracker, osSystem, eventBus, asyncManager);
    }

    /**
     * serverName selects the override section in the document; a name with no section gives the
     * default settings alone.
     */
    public void loadGPSTrackerConfig(String serverName, final ReadCallback<GPSTrackerConfig> callback) {
        String documentPath = "/systemConfiguration/gpsTracker";

        getDocumentFromFirestore(documentPath, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap response) {
                GPSTrackerConfig config;

                if (response != null) {
                    // Without a default section, the overrides are applied on top of a fresh
                    // GPSTrackerConfig and its own initial values.
                    JSONMap defaultConfigurationMap = response.getMap("default");

                    if (defaultConfigurationMap != null) {
                        config = converter.convert(defaultConfigurationMap);
                    } else {
                        config = new GPSTrackerConfig();
                    }

                    JSONMap platformConfigurationMap = response.getMap(serverName);

                    if (platformConfigurationMap != null) {
                        GPSTrackerConfig platformConfig = converter.convert(platformConfigurationMap);

                        // A null conversion result is skipped, so the default config is delivered
                        // unchanged.
                        if (platformConfig != null) {
                            mergeConfigs(config, platformConfig);
                        }
                    }
                } else {
                    config = new GPSTrackerConfig();
                }

                // A null callback is tolerated; the config is then built and discarded.
                if (callback != null) {
                    callback.handleSuccess(config);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Copies onto gpsTrackerConfig only the values the platform section actually set: object
     * fields when non-null, numeric fields when non-zero, and the visibility flag only when true.
     * As a result, a platform section cannot set a number to zero or turn the visibility flag off.
     * For example, a default minimum time interval of 5 with a platform value of 0 stays 5, while
     * a platform value of 12 gives 12.
     */
    private void mergeConfigs(GPSTrackerConfig gpsTrackerConfig, GPSTrackerConfig platformConfig) {
        if (gpsTrackerConfig == null || platformConfig == null) {
            return;
        }

        // Here unset means null, so any value the platform gives, including false, replaces the
        // default.
        if (platformConfig.getAllowSettingsEdition() != null) {
            gpsTrackerConfig.setAllowSettingsEdition(platformConfig.getAllowSettingsEdition());
        }

        // Zero counts as unset, so the default value stays whenever the platform value is 0.
        if (platformConfig.getMinimumDistanceInterval() != 0) {
            gpsTrackerConfig.setMinimumDistanceInterval(platformConfig.getMinimumDistanceInterval());
        }

        if (platformConfig.getMinimumHeadingInterval() != 0) {
            gpsTrackerConfig.setMinimumHeadingInterval(platformConfig.getMinimumHeadingInterval());
        }

        if (platformConfig.getMinimumTimeInterval() != 0) {
            gpsTrackerConfig.setMinimumTimeInterval(platformConfig.getMinimumTimeInterval());
        }

        if (platformConfig.getMinimumMillisecondsBetweenPoints() != 0) {
            gpsTrackerConfig.setMinimumMillisecondsBetweenPoints(platformConfig.getMinimumMillisecondsBetweenPoints());
        }

        if (platformConfig.getNetworkTransmissionInterval() != 0) {
            gpsTrackerConfig.setNetworkTransmissionInterval(platformConfig.getNetworkTransmissionInterval());
        }

        if (platformConfig.getBacktraceDotsLength() != 0) {
            gpsTrackerConfig.setBacktraceDotsLength(platformConfig.getBacktraceDotsLength());
        }

        if (platformConfig.getSyncToEvoualaActivated() != null) {
            gpsTrackerConfig.setSyncToEvoualaActivated(platformConfig.getSyncToEvoualaActivated());
        }

        if (platformConfig.getSyncToTraccarActivated() != null) {
            gpsTrackerConfig.setSyncToTraccarActivated(platformConfig.getSyncToTraccarActivated());
        }

        if (platformConfig.getTraccarServerUrl() != null) {
            gpsTrackerConfig.setTraccarServerUrl(platformConfig.getTraccarServerUrl());
        }

        if (platformConfig.getUserIdsWithActivatedLogs() != null) {
            gpsTrackerConfig.setUserIdsWithActivatedLogs(platformConfig.getUserIdsWithActivatedLogs());
        }

        // Forms and workflows are replaced whole, not merged with the entries of the default
        // config.
        if (platformConfig.getForms() != null) {
            gpsTrackerConfig.setForms(platformConfig.getForms());
        }

        if (platformConfig.getStartWorkflow() != null) {
            gpsTrackerConfig.setStartWorkflow(platformConfig.getStartWorkflow());
        }

        if (platformConfig.getStopWorkflow() != null) {
            gpsTrackerConfig.setStopWorkflow(platformConfig.getStopWorkflow());
        }

        if (platformConfig.getBeforeSyncWorkflow() != null) {
            gpsTrackerConfig.setBeforeSyncWorkflow(platformConfig.getBeforeSyncWorkflow());
        }

        if (platformConfig.getAfterSyncWorkflow() != null) {
            gpsTrackerConfig.setAfterSyncWorkflow(platformConfig.getAfterSyncWorkflow());
        }

        // A false platform value counts as unset, so a true default is never turned off here.
        if (platformConfig.isTraccarServerUrlVisible()) {
            gpsTrackerConfig.setTraccarServerUrlVisible(platformConfig.isTraccarServerUrlVisible());
        }
    }
}
