/*
 * Drives a list screen of JSONMap rows whose data source, labels and permissions all come from a
 * GenericListConfig. loadData picks one of four sources in a fixed priority order: a raw network
 * request, the application list, a foreign-list route, or a datasource id. The raw-request and
 * application-list paths parse their own responses, while the foreign-list and datasource paths go
 * through processDatasourceData; the result is handed to the base controller's DataLoadedCallback.
 * Selecting, adding or deleting a row either builds a GenericDetailConfig for a detail screen,
 * whose back navigation calls resume on this controller, or calls the REST service directly. In
 * application-list mode the controller also redirects on first appearance to a default or
 * landing-page application, and can sync one application's map spec or datasource. The config
 * object is shared, changing state: the foreign-list load writes title and summary templates into
 * it, which getDataTitle and getDataSummary read afterwards.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.datasource.converter.EvoualaApplicationContextConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.map.loader.MapSpecLoader;
import com.raldelio.ondagocommon.model.EvoualaApplicationContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.BasicListController;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.TimerFactory;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides the hooks of BasicListController for rows that are already JSONMap objects, so no
 * conversion step is needed between loading and display.
 */
public class GenericListController extends BasicListController<JSONMap> {

    private final SettingsManager settingsManager;
    private final NetworkManager networkManager;
    private final NavigationManager navigationManager;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final FormService formService;
    /**
     * Read by nearly every hook below; although the reference is final, the foreign-list load
     * mutates the object by setting its title and summary templates.
     */
    private final GenericListConfig config;
    private final AuthenticationManager authenticationManager;
    private final TokenResolver tokenResolver;
    private final VSLRowFactory vslRowFactory;
    private final MapSpecLoaderFactory mapSpecLoaderFactory;

    /**
     * Kept alongside the base controller's copy so the callbacks here can drive the loading
     * indicator, freeze state and error alerts directly.
     */
    private BasicListController.BasicListView<JSONMap> view;
    private String defaultApplicationId;
    /**
     * Turns an application description returned by the REST service into an
     * EvoualaApplicationContext whose type (MAP or DATA) selects how sync and navigation proceed.
     */
    private final EvoualaApplicationContextConverter applicationContextConverter;

    public GenericListController(BasicListView<JSONMap> view,
                                 ResourceManager resourceManager,
                                 NavigationManager navigationManager,
                                 NetworkManager networkManager,
                                 AssetManager assetManager,
                                 GenericBitmapFactory bitmapFactory,
                                 EvoualaRestAPIService evoualaRestAPIService,
                                 FormService formService,
                                 AuthenticationManager authenticationManager,
                                 GenericListConfig config,
                                 AsyncManager asyncManager,
                                 ApplicationConfiguration appConfig,
                                 AnalyticsManager analyticsManager,
                                 SettingsManager settingsManager,
                                 AccessCodeManager accessCodeManager,
                                 FileLocator fileLocator,
                                 ActionsManager actionsManager,
                                 IAPManager iapManager,
                                 AlertManager alertManager,
                                 GPSTracker gpsTracker,
                                 TimerFactory timerFactory,
                                 BookingService bookingService,
                                 FileManager fileManager,
                                 Environment environment,
                                 TokenResolver tokenResolver,
                                 VSLRowFactory vslRowFactory,
                                 MapSpecLoaderFactory mapSpecLoaderFactory) {
        // Most dependencies go to the base controller; the REST service, form service,
        // authentication manager, config, token resolver and row factory are kept only by this
        // class.
        super(view, resourceManager, assetManager, bitmapFactory, networkManager, asyncManager, navigationManager,
                appConfig, analyticsManager, settingsManager, accessCodeManager, fileLocator, actionsManager, iapManager,
                alertManager, gpsTracker, timerFactory, bookingService, fileManager, environment, mapSpecLoaderFactory);

        this.view = view;
        this.navigationManager = navigationManager;
        this.networkManager = networkManager;
        this.resourceManager = resourceManager;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.formService = formService;
        this.settingsManager = settingsManager;
        this.config = config;
        this.authenticationManager = authenticationManager;
        this.tokenResolver = tokenResolver;
        this.vslRowFactory = vslRowFactory;
        this.appConfig = appConfig;
        this.mapSpecLoaderFactory = mapSpecLoaderFactory;

        // Built here from the same FormService instance, so context conversion and detail-form
        // building share one form service.
        this.applicationContextConverter = new EvoualaApplicationContextConverter(formService);
    }

    @Override
    protected void executeInitialAppearanceAction(List<JSONMap> initialData) {
        // The base action runs first; the redirect logic below only applies when the config loads
        // the application list, and otherwise the screen simply shows initialData.
        super.executeInitialAppearanceAction(initialData);

        if (this.config.isLoadEvoualaApplicationList()) {
            // A configured default application takes precedence over any landing page and needs no
            // server round trip.
            String defaultAppId = this.config.getDefaultApplicationId();
            if (defaultAppId != null) {

                // Builds a deep link on the configured base app domain that targets the default
                // application id, then hands it to the navigation manager.
                String deepLink = DeepLinkingBuilder.create(appConfig.getBaseAppDomain())
                        .forApplication(defaultAppId)
                        .build();
                this.navigationManager.navigateTo(deepLink, false);
                // Returning here skips the landing-page lookup entirely, so the current user is
                // never described when a default application exists.
                return;
            }
            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            // Anonymous or absent users make no request and stay on the application list.
            if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
                // The indicator shown here is hidden as the first step of both the success and the
                // error callback, so it cannot stay visible after the request ends.
                view.loadingIndicator().show(true);
                this.evoualaRestAPIService.describeCurrentUser().then((result) -> {
                    view.loadingIndicator().hide(true);
                    if (result != null) {
                        // The user's own home link is preferred; the group home is only consulted
                        // when user_home is absent.
                        String landingPageDeepLink = result.getString("user_home");
                        if (landingPageDeepLink == null) {
                            landingPageDeepLink = result.getString("group_home");
                        }
                        if (landingPageDeepLink != null) {
                            // analyzeDeepLink may return null or an invalid info; in either case
                            // nothing happens and the list stays visible.
                            DeepLinkInfo linkInfo = navigationManager.analyzeDeepLink(landingPageDeepLink);
                            if (linkInfo != null) {
                                if (linkInfo.isValid()) {
                                    String appId = linkInfo.getApplicationId();
                                    // A valid link without an application id skips the membership
                                    // check below and is followed directly.
                                    if (appId != null) {
                                        // only follow the landing page if its application is in the loaded list
                                        boolean appFound = false;
                                        // Linear scan of the loaded rows comparing each "id" with
                                        // the link's application id; for example, with rows having
                                        // ids 3 and 7, a landing link for application 9 leaves the
                                        // user on the list instead of opening an application not
                                        // shown in it.
                                        for (JSONMap appDescription : initialData) {
                                            String id = appDescription.getString("id");
                                            if (ObjectUtils.areValuesEqual(id, appId)) {
                                                appFound = true;
                                                break;
                                            }
                                        }
                                        if (!appFound) {
                                            return;
                                        }
                                    }

                                    // Reached when the application was found in the list or the
                                    // link names no application.
                                    this.navigationManager.navigateTo(landingPageDeepLink, false);
                                }
                            }
                        }
                    }
                }).error((error) -> {
                    // A failed user description only clears the indicator; no alert is shown and
                    // the list remains usable.
                    view.loadingIndicator().hide(true);
                });
            }
        }
    }

    @Override
    protected TextResource getTitle() {
        // The configured title value is wrapped directly, with no fallback when it is absent.
        return new TextResource(config.getTitle());
    }

    @Override
    protected String getNavigateToDetailButtonTitle() {
        if (this.config.getNavigateToDetailButtonLabel() != null) {
            // The configured label is a resource key resolved through the resource manager;
            // without one the base controller's default title is used.
            return this.resourceManager.getString(this.config.getNavigateToDetailButtonLabel());
        }
        return super.getNavigateToDetailButtonTitle();
    }

    @Override
    protected TextResource getErrorLoadingDataMessage(OndagoError error) {
        MultiValue<String> customLabel = config.getCustomErrorWhileLoadingDataMessage();
        // A configured multi-value message takes precedence over the shared default from
        // GenericListResources.
        if (customLabel != null) {
            return new TextResource(customLabel);
        }
        return GenericListResources.DEFAULT_ERROR_WHILE_LOADING_DATA_MESSAGE;
    }

    @Override
    protected TextResource getEmptyListMessage() {
        MultiValue<String> customLabel = config.getCustomEmptyListMessage();
        // Same precedence as the loading-error message: custom configured text first, otherwise
        // the default empty-list message.
        if (customLabel != null) {
            return new TextResource(customLabel);
        }
        return GenericListResources.DEFAULT_EMPTY_LIST_MESSAGE;
    }

    @Override
    public boolean canAddData() {
        return config.canAddData();
    }

    @Override
    protected boolean canDeleteData() {
        return config.canDeleteData();
    }

    @Override
    public boolean canShowIconImage() {
        return config.canShowIconImage();
    }

    @Override
    protected boolean canSignOut() {
        // Signing out is offered only when some network connection exists and the config allows
        // it; offline it is always hidden.
        if (this.networkManager.isAnyNetworkConnectionAvailable()) {
            return config.canSignOut();
        }
        return false;
    }

    @Override
    protected boolean canAccessHamburgerMenu() {
        // The hamburger menu is tied to application-list mode rather than to a separate flag.
        return this.config.isLoadEvoualaApplicationList();
    }

    @Override
    protected void loadData(BasicListController.DataLoadedCallback<JSONMap> completionCallback) {
        // Sources are checked in this order, so a config with both a load request and the
        // application-list flag uses the request; if none of the four is set, no load starts and
        // completionCallback is not called.
        if (this.config.getLoadDataRequest() != null) {
            this.loadFromNetworkRequest(this.config.getLoadDataRequest(), completionCallback);
        } else if (this.config.isLoadEvoualaApplicationList()) {
            //load the list of applications
            this.loadEvoualaApplicationsList(completionCallback);
        } else if (this.config.getForeignListGetUrl() != null) {
            // Foreign-list mode loads rows from a route filtered by one foreign field equal to a
            // configured value.
            this.loadFromEvoualaDatasourceForForeignList(this.config.getForeignListGetUrl(), this.config.getForeignListForeignFieldId(), this.config.getForeignListForeignFieldValue(), completionCallback);
        } else if (this.config.getLoadFromEvoualaDatasourceId() != null) {
            // The server name may be null and is passed on unchanged to the REST service.
            this.loadFromEvoualaDatasource(this.config.getLoadFromEvoualaServerName(), this.config.getLoadFromEvoualaDatasourceId(), completionCallback);
        }
    }

    @Override
    protected void syncData(JSONMap appDescription) {
        // The UI is frozen and the indicator shown before any branch; every branch below ends with
        // hide(false) and unfreezeUI to release that busy state.
        this.view.freezeUI();
        this.view.loadingIndicator().show(false);

        if (this.config.isLoadEvoualaApplicationList()) {
            // Syncing is implemented only for the application list; other modes only end the busy
            // state.
            Integer appId = appDescription.getInt("id");
            // A row without an integer id cannot be synced, so the busy state is released at once
            // without an alert.
            if (appId != null) {
                // The fresh application description is fetched first so the row's offline flag and
                // the application type are current.
                this.evoualaRestAPIService.queryApplicationDescription(appId, new EvoualaRestAPIService.QueryCallback() {
                    @Override
                    public void handleSuccess(JSONMap result, boolean online) {
                        if (appDescription instanceof JSONMap) {
                            // Copying availableOffline into the row makes getDataAvailableOffline
                            // reflect the server's value; when the field is missing the row keeps
                            // its previous value.
                            if (result.hasField("availableOffline")) {
                                appDescription.put("availableOffline", result.get("availableOffline"));
                            }
                        }

                        // A description that cannot be converted ends the busy state silently in
                        // the else branch below.
                        EvoualaApplicationContext context = applicationContextConverter.convert(result);
                        if (context != null) {
                            switch (context.getType()) {
                                case MAP:
                                    // For map applications the map spec is loaded for this
                                    // application id with null arguments; the loaded spec is not
                                    // handed anywhere here, and both outcomes end the busy state,
                                    // failure with an alert.
                                    mapSpecLoaderFactory.getLoaderForMap(false, null, appId).loadMapSpec(null, null, null, new MapSpecLoader.MapSpecLoaderCallback() {
                                        @Override
                                        public void handleSuccess(MapSpec mapSpec) {
                                            view.loadingIndicator().hide(false);
                                            view.unfreezeUI();
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            view.loadingIndicator().hide(false);
                                            view.unfreezeUI();
                                            view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                                    resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                                        }
                                    });
                                    break;
                                case DATA:
                                    // For data applications the application's own datasource is
                                    // loaded with a null server name; the rows go to this local
                                    // callback and are not shown in this list.
                                    loadFromEvoualaDatasource(null, context.getConfig().getLoadFromEvoualaDatasourceId(), new BasicListController.DataLoadedCallback<JSONMap>() {
                                        @Override
                                        public void handleSuccess(List<JSONMap> results) {
                                            view.unfreezeUI();
                                            view.loadingIndicator().hide(false);
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            view.loadingIndicator().hide(false);
                                            view.unfreezeUI();
                                            view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                                    resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                                        }
                                    });
                                    break;
                            }


                        } else {
                            view.loadingIndicator().hide(false);
                            view.unfreezeUI();
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // Failure to describe the application releases the busy state and reports
                        // the application as not found.
                        view.loadingIndicator().hide(false);
                        view.unfreezeUI();
                        view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                    }
                });
            } else {
                this.view.loadingIndicator().hide(false);
                this.view.unfreezeUI();
            }
        } else {
            // Outside application-list mode syncing does nothing but end the busy state set up at
            // the top.
            this.view.loadingIndicator().hide(false);
            this.view.unfreezeUI();
        }


    }

    @Override
    protected String getDataIconImageUrl(JSONMap data) {
        if (data != null) {
            // The field holding the icon URL is chosen by the config; a row without that field
            // yields null.
            String imageUrl = data.getString(config.getDataIconImageUrlFieldId());
            if (imageUrl != null) {
                // Anything starting with "http" (which covers https) is treated as absolute; other
                // values are taken as server-relative paths.
                if (!imageUrl.startsWith("http")) {
                    AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                    String evoualaServerName = authenticatedUser.getEvoualaServerName();

                    // The signed-in user's server name is preferred; when it is null, the server
                    // name last entered at sign-in from settings is used.
                    String evoualaServerNameOrLastAuthenticationEnteredServerName = evoualaServerName != null ?
                            evoualaServerName :
                            settingsManager.getLastAuthenticationEnteredServerName();

                    imageUrl = "https://" + evoualaServerNameOrLastAuthenticationEnteredServerName + imageUrl;
                }
            }
            return imageUrl;
        }
        return null;
    }

    @Override
    protected JSONMap convertDataToJSON(JSONMap data) {
        // Rows are already JSONMap objects, so they are returned as they are.
        return data;
    }

    @Override
    protected String getDataTitle(JSONMap data) {
        if (data != null) {
            // A template that is null or only whitespace is ignored and the plain field lookup in
            // the else branch is used instead.
            if (this.config.getDataTitleTemplate() != null && !this.config.getDataTitleTemplate().trim().isEmpty()) {
                // Wraps the row together with the detail form so the token resolver can fill the
                // template's tokens from the row's fields.
                VSLFormTokenDataObject dataObject = new VSLFormTokenDataObject(this.vslRowFactory, this.settingsManager, this.resourceManager, this.config.getDetailForm(), new JSONMapTokenDataObject(data));
                String title = this.tokenResolver.resolveTextTokens(dataObject, this.config.getDataTitleTemplate());
                // A template that resolves to blank text falls back to the title field; unlike the
                // else branch, this fallback does not look inside "properties".
                if (title != null && !title.trim().isEmpty()) {
                    return title;
                }
                return data.getString(this.config.getDataTitleFieldId());
            } else {
                String value = data.getString(this.config.getDataTitleFieldId());
                // Rows shaped as features keep their values in a nested "properties" map; for
                // example, a row holding properties with name "A" and title field "name" yields
                // "A".
                if (value == null && data.hasField("properties")) {
                    value = data.getMap("properties").getString(this.config.getDataTitleFieldId());
                }
                return value;
            }
        }
        return null;
    }

    @Override
    protected String getDataSummary(JSONMap data) {
        if (data != null) {
            // Same resolution as the title; in foreign-list mode the template may have been set by
            // the form loaded in loadFromEvoualaDatasourceForForeignList.
            if (this.config.getDataSummaryTemplate() != null && !this.config.getDataSummaryTemplate().trim().isEmpty()) {
                VSLFormTokenDataObject dataObject = new VSLFormTokenDataObject(this.vslRowFactory, this.settingsManager, this.resourceManager, this.config.getDetailForm(), new JSONMapTokenDataObject(data));
                String summary = this.tokenResolver.resolveTextTokens(dataObject, this.config.getDataSummaryTemplate());
                if (summary != null && !summary.trim().isEmpty()) {
                    return summary;
                }
                return data.getString(this.config.getDataSummaryFieldId());
            } else {
                String value = data.getString(this.config.getDataSummaryFieldId());
                if (value == null && data.hasField("properties")) {
                    // Falls back to the nested "properties" map only when the top-level field is
                    // null.
                    value = data.getMap("properties").getString(this.config.getDataSummaryFieldId());
                }
                return value;
            }
        }
        return null;
    }

    @Override
    protected Boolean getDataAvailableOffline(JSONMap data) {
        if (data != null) {
            // A row with no value under availableOffline, like a null row, counts as not available
            // offline.
            if (data.hasValue("availableOffline")) {
                return data.getBoolean("availableOffline");
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void navigateToDetail(JSONMap dataObject, NavigationManager.NavigationManagerCallback<Void> completionCallback) {

        // Three modes: application list opens the selected application, foreign list opens the
        // foreign form, and every other mode opens a generic detail screen.
        if (this.config.isLoadEvoualaApplicationList()) {
            //navigate the selected application either the detail form or the map spec
            Integer appId = dataObject.getInt("id");
            // Without an integer id no request is made and the not-found alert is shown directly.
            if (appId != null) {
                // Hidden as the first step of both callbacks before any navigation or alert.
                this.view.loadingIndicator().show(true);
                this.evoualaRestAPIService.queryApplicationDescription(appId, new EvoualaRestAPIService.QueryCallback() {
                    @Override
                    public void handleSuccess(JSONMap resultData, boolean online) {
                        view.loadingIndicator().hide(true);
                        EvoualaApplicationContext context = applicationContextConverter.convert(resultData);

                        if (context != null) {
                            switch (context.getType()) {
                                case MAP:
                                    // Map applications open by id; completionCallback is only
                                    // forwarded in the DATA case.
                                    navigationManager.navigateToMap(appId, true);
                                    break;
                                case DATA:
                                    // A data application needs a list config to open; without one
                                    // the not-found alert is shown.
                                    if (context.getConfig() != null) {
                                        navigationManager.navigateToGenericList(context.getConfig(), completionCallback);
                                    } else {
                                        view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                                resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                                    }
                                    break;
                            }
                        } else {
                            // A description that cannot be converted is reported the same way as a
                            // failed request.
                            view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                    resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        view.loadingIndicator().hide(true);
                        view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                                resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
                    }
                });
            } else {
                this.view.errorAlert().show(this.resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_APPLICATION_TITLE),
                        this.resourceManager.getString(GenericListResources.ERROR_APPLICATION_NOT_FOUND_MESSAGE));
            }
        } else if (this.config.getForeignListFormUrl() != null) {
            // The selected row is passed so the foreign form can open that record.
            this.navigateToForeignListForm(dataObject);
        } else {
            // This local config shadows the field, so every this.config on the following lines
            // still reads the list's GenericListConfig.
            GenericDetailConfig config = new GenericDetailConfig();
            config.setDataTitleFieldId(this.config.getDataTitleFieldId());
            config.setDataTitleTemplate(this.config.getDataTitleTemplate());
            config.setForm(this.config.getDetailForm());
            // Record id precedence: the configured id field, then "uuid", then "id"; a row with
            // uuid "u1" and id "7" and no configured field opens record "u1", and a row with
            // neither gets no record id.
            if (this.config.getDataIdFieldId() != null) {
                config.setEvoualaRecordUUID(dataObject.getString(this.config.getDataIdFieldId()));
            } else if (dataObject.hasValue("uuid")) {
                config.setEvoualaRecordUUID(dataObject.getString("uuid"));
            } else if (dataObject.hasValue("id")) {
                config.setEvoualaRecordUUID(dataObject.getString("id"));
            }
            // The server name is copied even when null, while the datasource id is only set when
            // configured.
            config.setEvoualaServerName(this.config.getLoadFromEvoualaServerName());
            Integer evoualaDataSourceId = this.config.getLoadFromEvoualaDatasourceId();
            if (evoualaDataSourceId != null) {
                config.setEvoualaDatasourceId(evoualaDataSourceId);
            }

            // A new callback replaces completionCallback here; returning from the detail screen
            // calls resume on this controller.
            this.navigationManager.navigateToGenericDetail(config, new NavigationManager.NavigationManagerCallback<Void>() {
                @Override
                public void handleNavigateBack(Void resultObject) {
                    GenericListController.this.resume();
                }
            });
        }
    }

    @Override
    protected void navigateToAddNewData(NavigationManager.NavigationManagerCallback<Void> completionCallback) {
        if (this.config.getForeignListFormUrl() != null) {
            // A null row makes the foreign form open without a record id, that is, for a new
            // entry.
            this.navigateToForeignListForm(null);
        } else {
            // Built like the detail config in navigateToDetail but without a record id.
            GenericDetailConfig config = new GenericDetailConfig();
            config.setDataTitleFieldId(this.config.getDataTitleFieldId());
            config.setDataTitleTemplate(this.config.getDataTitleTemplate());
            config.setForm(this.config.getDetailForm());
            config.setEvoualaServerName(this.config.getLoadFromEvoualaServerName());
            Integer evoualaDataSourceId = this.config.getLoadFromEvoualaDatasourceId();
            // Navigation to the detail screen happens only when a datasource id is configured;
            // otherwise this method does nothing.
            if (evoualaDataSourceId != null) {
                config.setEvoualaDatasourceId(evoualaDataSourceId);

                this.navigationManager.navigateToGenericDetail(config, new NavigationManager.NavigationManagerCallback<Void>() {
                    @Override
                    public void handleNavigateBack(Void resultObject) {
                        GenericListController.this.resume();
                    }
                });

            }
        }
    }

    @Override
    protected boolean canSearchList() {
        // Searching and syncing are offered in every mode; syncData decides what a sync actually
        // does.
        return true;
    }

    @Override
    public boolean canSyncData() {
        return true;
    }

    @Override
    protected void deleteData(JSONMap data, BasicListController.DataDeletedCallback dataDeletedCallback) {
        // Deleting needs a configured id field; without it the callback fails at once with the
        // "missing_data_id_field_id" code and no request is sent.
        if (this.config.getDataIdFieldId() != null) {
            Integer evoualaDatasourceId = this.config.getLoadFromEvoualaDatasourceId();

            // The deletion is sent through saveToDatasource with the row as a one-element list,
            // and its outcome is passed straight to dataDeletedCallback.
            this.evoualaRestAPIService.saveToDatasource(this.config.getLoadFromEvoualaServerName(), evoualaDatasourceId,
                    null, null, ArrayUtils.newList(data), true, true, false, new EvoualaRestAPIService.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            dataDeletedCallback.handleSuccess();
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            dataDeletedCallback.handleFailure(error);
                        }
                    });
        } else {
            dataDeletedCallback.handleFailure(new OndagoError("missing_data_id_field_id", null));
        }
    }

    private void loadFromNetworkRequest(NetworkRequest networkRequest, BasicListController.DataLoadedCallback<JSONMap> completionCallback) {
        // Sends the configured request as is; the response body must decode to a JSON list whose
        // elements are maps.
        this.networkManager.send(networkRequest, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {

                JSONList jsonList = response.decodeJSONList();
                List<JSONMap> rows = new ArrayList<>();
                // Each list element becomes one row, in server order.
                for (int rowIndex = 0; rowIndex < jsonList.size(); rowIndex++) {
                    rows.add(jsonList.getMap(rowIndex));
                }
                completionCallback.handleSuccess(rows);
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse response) {
                completionCallback.handleFailure(error);
            }

            @Override
            public void handleProgress(long bytesTransferred, long fileSizeBytes) {
            }
        });
    }

    private void loadFromEvoualaDatasource(String evoualaServerName, Integer evoualaDatasourceId, BasicListController.DataLoadedCallback<JSONMap> completionCallback) {
        // The config's filters and form id are always applied, including when syncData calls this
        // with another application's datasource id.
        this.evoualaRestAPIService.queryDatasource(evoualaServerName, evoualaDatasourceId, null, this.config.getEvoualaFilters(), this.config.getEvoualaFormId(), new EvoualaRestAPIService.QueryCallback() {
            @Override
            public void handleSuccess(JSONMap jsonMap, boolean online) {
                // Response parsing and all success and failure reporting are delegated to
                // processDatasourceData.
                processDatasourceData(jsonMap, online, completionCallback);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Failures are only reported when a callback was supplied.
                if (completionCallback != null) {
                    completionCallback.handleFailure(error);
                }
            }
        });
    }

    private void loadFromEvoualaDatasourceForForeignList(String foreignListGetUrl, String foreignListForeignFieldId, Object foreignListForeignFieldValue, BasicListController.DataLoadedCallback<JSONMap> completionCallback) {
        // Two steps handed to Promise.sequence: the form templates first, then the filtered rows,
        // so the templates are set in config before the rows are delivered and their titles
        // computed.
        List<Promise<Void>> promises = ArrayUtils.newList(
                new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                    @Override
                    public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                        // the form only provides title and summary templates, so its failure is not fatal
                        evoualaRestAPIService.queryFormFromRoute(config.getForeignListFormUrl(), new EvoualaRestAPIService.QueryCallback() {
                            @Override
                            public void handleSuccess(JSONMap json, boolean localData) {
                                JSONMap formInfo = json.getMap("data");
                                if (formInfo != null) {
                                    // Overwrites any existing templates, possibly with null when a
                                    // key is missing, in which case getDataTitle and
                                    // getDataSummary fall back to their field lookups.
                                    config.setDataTitleTemplate(formInfo.getString("feature_title_template"));
                                    config.setDataSummaryTemplate(formInfo.getString("feature_description_template"));
                                }
                                promiseCallback.resolve(null);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.resolve(null);
                            }
                        });
                    }
                }),
                new Promise<Void>(new Promise.PromiseRunnable<Void>() {
                    @Override
                    public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                        // Queries the foreign-list route with a single filter requiring the
                        // foreign field to equal the configured value, plus the configured
                        // datasource id.
                        evoualaRestAPIService.queryDatasourceFromRoute(
                                foreignListGetUrl,
                                ArrayUtils.newList(
                                        new EvoualaRestAPIService.QueryFilter(
                                                foreignListForeignFieldId,
                                                EvoualaRestAPIService.QueryFilterOperator.EQUAL,
                                                foreignListForeignFieldValue
                                        )
                                ),
                                config.getLoadFromEvoualaDatasourceId(),
                                null,
                                new EvoualaRestAPIService.QueryCallback() {
                                    @Override
                                    public void handleSuccess(JSONMap json, boolean localData) {
                                        // Rows are delivered through processDatasourceData before
                                        // the promise resolves, so success needs no handler on the
                                        // sequence.
                                        processDatasourceData(json, localData, completionCallback);
                                        promiseCallback.resolve(null);
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        // Only a data failure rejects; it reaches the error block
                                        // below and then completionCallback.
                                        promiseCallback.reject(error);
                                    }
                                }
                        );
                    }
                })
        );

        // Only errors are handled on the sequence itself, because the rows were already delivered
        // inside the second step.
        Promise.sequence(promises)
                .error(new Promise.PromiseErrorBlock() {
                    @Override
                    public void run(OndagoError error) {
                        if (completionCallback != null) {
                            completionCallback.handleFailure(error);
                        }
                    }
                });
    }

    /**
     * Parses the REST service's status envelope into rows or an OndagoError; exactly one of the
     * callback's methods is called for each input.
     */
    private void processDatasourceData(JSONMap json, boolean localData, DataLoadedCallback<JSONMap> completionCallback) {
        // A local answer without a status field yields an empty list rather than an error; a local
        // answer with a status follows the normal rules below.
        if (localData && !json.hasField("status")) {
            //we queried a local database
            completionCallback.handleSuccess(new ArrayList<>());
        } else if (json.hasField("status")) {
            int status = json.getInt("status");
            // Status 1 means success; any other value is turned into an error below.
            if (status == 1) {
                //success

                JSONMap data = json.getMap("data");
                if (data != null) {
                    List<JSONMap> entries = new ArrayList<JSONMap>();

                    //we convert each row in a JSONMap
                    JSONList list = data.getList("records");
                    // "records" is preferred over "features"; when neither list exists, the result
                    // is an empty list rather than a failure.
                    if (list == null) {
                        list = data.getList("features");
                    }
                    if (list != null) {
                        for (int j = 0; j < list.size(); j++) {
                            // In this branch feature entries are added whole, unlike the branch
                            // below, which keeps only their properties.
                            entries.add(list.getMap(j));
                        }
                    }

                    completionCallback.handleSuccess(entries);
                } else {
                    List<JSONMap> entries = new ArrayList<JSONMap>();
                    // Without a data map, rows come from a top-level "features" list, and only a
                    // missing list counts as "missing_data".
                    JSONList list = json.getList("features");
                    if (list != null) {
                        for (int j = 0; j < list.size(); j++) {
                            JSONMap item = list.getMap(j);
                            // Each feature contributes only its properties map; features without
                            // one are skipped.
                            JSONMap properties = (JSONMap) item.get("properties");
                            if (properties != null) {
                                entries.add(properties);
                            }
                        }
                        completionCallback.handleSuccess(entries);
                    } else {
                        completionCallback.handleFailure(new OndagoError("missing_data", null));
                    }
                }
            } else {
                JSONList errors = json.getList("errors");
                if (errors != null && errors.size() > 0) {
                    String errorMessage = errors.getString(0);
                    // The status becomes the error code and the first error string the message;
                    // for example, status 0 with errors ["Bad filter"] gives code "0" and message
                    // "Bad filter".
                    completionCallback.handleFailure(new OndagoError(Integer.toString(status), errorMessage));
                } else {
                    completionCallback.handleFailure(new OndagoError(Integer.toString(status), "Unknown error."));
                }
            }
        } else {
            // An answer from the server without a status field is a failure, unlike the local case
            // above.
            completionCallback.handleFailure(new OndagoError("status_missing", "Unknown error."));
        }
    }

    private void loadEvoualaApplicationsList(BasicListController.DataLoadedCallback<JSONMap> completionCallback) {
        // Uses the same status envelope as processDatasourceData but reads only "records" and has
        // no local-data shortcut.
        this.evoualaRestAPIService.queryApplicationsList(new EvoualaRestAPIService.QueryCallback() {
            @Override
            public void handleSuccess(JSONMap jsonMap, boolean online) {
                if (jsonMap.hasField("status")) {
                    int status = jsonMap.getInt("status");
                    if (status == 1) {
                        //success

                        JSONMap data = jsonMap.getMap("data");
                        if (data != null) {
                            List<JSONMap> entries = new ArrayList<JSONMap>();
                            JSONList records = data.getList("records");
                            // A data map without a records list gives an empty application list,
                            // not a failure.
                            if (records != null) {
                                for (int i = 0; i < records.size(); i++) {
                                    entries.add(records.getMap(i));
                                }
                            }

                            completionCallback.handleSuccess(entries);
                        } else {
                            // Here a missing data map is a failure, with no fallback to features.
                            completionCallback.handleFailure(new OndagoError("missing_data", null));
                        }
                    } else {
                        JSONList errors = jsonMap.getList("errors");
                        if (errors != null && errors.size() > 0) {
                            String errorMessage = errors.getString(0);
                            // The status code becomes the error code and the first server error
                            // string the message.
                            completionCallback.handleFailure(new OndagoError(Integer.toString(status), errorMessage));
                        } else {
                            completionCallback.handleFailure(new OndagoError(Integer.toString(status), "Unknown error."));
                        }
                    }
                } else {
                    completionCallback.handleFailure(new OndagoError("status_missing", "Unknown error."));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                completionCallback.handleFailure(error);
            }
        });
    }

    private Form buildDetailFormFromEvoualaDatasourceFields(JSONList fields, JSONList appExtensionFields, JSONList newFields, String detailFormTitle, String formID, boolean isTopFormPage) {
        // Delegates the building to the form service and only overrides the form id when one is
        // given.
        Form form = this.formService.buildFormFromEvoualaDatasourceFields(fields, appExtensionFields, newFields, detailFormTitle, isTopFormPage);

        if (formID != null) {
            form.setId(formID);
        }
        return form;
    }

    private void navigateToForeignListForm(JSONMap data) {
        // Each call fetches the foreign form again, so the detail screen always uses the form as
        // the server currently describes it.
        this.evoualaRestAPIService.queryFormFromRoute(this.config.getForeignListFormUrl(), new EvoualaRestAPIService.QueryCallback() {
            @Override
            public void handleSuccess(JSONMap result, boolean online) {
                JSONMap formInfo = result.getMap("data");
                JSONMap formJson = formInfo.getMap("form");
                // The same field list is passed as both the datasource fields and the app
                // extension fields, with no new fields, no title and no form id, as a top-level
                // form page.
                JSONList fields = formJson.getList("fields");

                Form detailForm = buildDetailFormFromEvoualaDatasourceFields(
                        fields,
                        fields,
                        null,
                        null,
                        null,
                        true);

                GenericDetailConfig config = new GenericDetailConfig();
                // Prefixed with the outer class because the local config shadows the controller's
                // field inside this callback.
                config.setDataTitleFieldId(GenericListController.this.config.getDataTitleFieldId());
                config.setDataTitleTemplate(GenericListController.this.config.getDataTitleTemplate());
                config.setForm(detailForm);
                config.setForeignListForeignFieldId(GenericListController.this.config.getForeignListForeignFieldId());
                config.setEvoualaAPIRoute(GenericListController.this.config.getForeignListGetUrl());
                Object foreignValue = GenericListController.this.config.getForeignListForeignFieldValue();
                // The foreign value is stored as text: a String as is and a Number through
                // toString, so 12 becomes "12"; values of other types are not copied.
                if (foreignValue != null) {
                    if (foreignValue instanceof String) {
                        config.setForeignListForeignFieldValue((String) foreignValue);
                    } else if (foreignValue instanceof Number) {
                        config.setForeignListForeignFieldValue(foreignValue.toString());
                    }
                }

                if (data != null) {
                    // Same id precedence as navigateToDetail, except that the configured id field
                    // is also looked up inside a nested "properties" map.
                    if (GenericListController.this.config.getDataIdFieldId() != null) {

                        String dataId = data.getString(GenericListController.this.config.getDataIdFieldId());
                        if (dataId == null && data.hasField("properties")) {
                            dataId = data.getMap("properties").getString(GenericListController.this.config.getDataIdFieldId());
                        }
                        config.setEvoualaRecordUUID(dataId);
                    } else if (data.hasValue("uuid")) {
                        config.setEvoualaRecordUUID(data.getString("uuid"));
                    } else if (data.hasValue("id")) {
                        config.setEvoualaRecordUUID(data.getString("id"));
                    }
                }

                config.setEvoualaServerName(GenericListController.this.config.getLoadFromEvoualaServerName());
                Integer evoualaDataSourceId = GenericListController.this.config.getLoadFromEvoualaDatasourceId();
                if (evoualaDataSourceId != null) {
                    config.setEvoualaDatasourceId(evoualaDataSourceId);
                }

                // Returning from the detail screen calls resume on this controller, the same as
                // the other detail navigations.
                navigationManager.navigateToGenericDetail(config, new NavigationManager.NavigationManagerCallback<Void>() {
                    @Override
                    public void handleNavigateBack(Void resultObject) {
                        GenericListController.this.resume();
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A form that cannot be fetched shows an alert and leaves the list screen in
                // place.
                view.errorAlert().show(resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_FORM_TITLE),
                        resourceManager.getString(GenericListResources.ERROR_UNABLE_TO_LOAD_FORM_MESSAGE));
            }
        });
    }
}
