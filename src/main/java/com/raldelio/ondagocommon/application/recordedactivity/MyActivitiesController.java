/*
 * Lists the signed-in user's recorded activities, newest first, under a statistics panel showing
 * total distance, total duration and the number of activities. loadData first asks
 * RecordedActivityService for all of the user's activities. If that fails, it gathers the
 * available Evouala application ids and loads the activities for those instead. Each successful
 * path stores the list in loadedRecordedActivities, sorts it, rebuilds the statistics and only
 * then passes the list to the base class callback. Choosing an item opens it inside its installed
 * map bundle when possible, and otherwise opens the bundle or the Evouala application view.
 * Search, add, sync, sign-out, the hamburger menu and item icons are switched off by the overrides
 * returning false.
 */
package com.raldelio.ondagocommon.application.recordedactivity;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.converter.V2.V2RecordedActivityConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.BasicListController;
import com.raldelio.ondagocommon.utils.TimerFactory;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyActivitiesController extends BasicListController<RecordedActivity> {

    /**
     * Adds to the base list view the statistics section (title, loading indicator, row container),
     * the activities title and a settings button.
     */
    public interface MyActivitiesView extends BasicListController.BasicListView<RecordedActivity> {

        LabelControl statisticsTitleLabel();
        LoadingIndicatorControl statsLoadingIndicator();
        VerticalScrollLayoutControl statsVSL();
        LabelControl activitiesTitleLabel();
        ButtonControl settingsButton();
    }


    private final MyActivitiesView view;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    private final RecordedActivityService recordedActivityService;
    private final MapBundleDatasource mapBundleDatasource;
    private final TokenResolver tokenResolver;

    private final AlertManager alertManager;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final AnalyticsManager analyticsManager;

    /**
     * Stays null until a load succeeds; updateStatistics treats null as "nothing loaded" and
     * returns without touching the view.
     */
    private List<RecordedActivity> loadedRecordedActivities;


    /**
     * A single converter instance is created per controller and reused by convertDataToJSON for
     * every item.
     */
    private final V2RecordedActivityConverter<RecordedActivity> activityConverter = new V2RecordedActivityConverter<RecordedActivity>();

    public MyActivitiesController(MyActivitiesView view,
                                  NavigationManager navigationManager,
                                  ResourceManager resourceManager,
                                  AuthenticationManager authenticationManager,
                                  AssetManager assetManager,
                                  GenericBitmapFactory genericBitmapFactory,
                                  RecordedActivityService recordedActivityService,
                                  MapBundleDatasource mapBundleDatasource,
                                  TokenResolver tokenResolver,
                                  NetworkManager networkManager,
                                  AsyncManager asyncManager,
                                  ApplicationConfiguration applicationConfiguration,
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
                                  EvoualaRestAPIService evoualaRestAPIService,
                                  MapSpecLoaderFactory mapSpecLoaderFactory) {
        // Most dependencies are only forwarded to BasicListController; the fields below keep just
        // the ones this class calls itself.
        super(view, resourceManager, assetManager, genericBitmapFactory, networkManager, asyncManager, navigationManager, applicationConfiguration, analyticsManager, settingsManager, accessCodeManager, fileLocator,actionsManager, iapManager, alertManager, gpsTracker, timerFactory, bookingService, fileManager, environment, mapSpecLoaderFactory);
        this.view = view;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.authenticationManager = authenticationManager;
        this.recordedActivityService = recordedActivityService;
        this.mapBundleDatasource = mapBundleDatasource;
        this.tokenResolver = tokenResolver;
        this.alertManager = alertManager;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.analyticsManager = analyticsManager;
    }

    @Override
    public void setup(boolean isLoadingFromBackground) {
        super.setup(isLoadingFromBackground);

        view.statisticsTitleLabel().setText(resourceManager.getString(MyActivitiesResources.STATISTICS_TITLE));
        view.activitiesTitleLabel().setText(resourceManager.getString(MyActivitiesResources.ACTIVITIES_TITLE));

        view.settingsButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                navigationManager.navigateToRecordActivitySettings();
            }
        });

        // On a first setup no load has finished yet, so this call returns at once; the load
        // callbacks call updateStatistics again once the data arrives.
        updateStatistics();
    }

    // Most recent activities first
    private static class SortByStartTime implements Comparator<RecordedActivity>
    {
        public int compare(RecordedActivity a, RecordedActivity b)
        {
            return Double.compare(b.getStartTime(), a.getStartTime());
        }
    } // End inner class

    private static class SortByName implements Comparator<RecordedActivity>
    {
        public int compare(RecordedActivity a, RecordedActivity b)
        {
            String aa = a.getName();
            String bb = b.getName();
            if (aa.toLowerCase().equals(aa) && bb.toUpperCase().equals(bb))
                return 1;
            if (aa.toUpperCase().equals(aa) && bb.toLowerCase().equals(bb))
                return -1;
            return aa.compareTo(bb);
        }
    } // End inner class


    private void updateStatistics() {
        // Returns early if nothing has been loaded yet, so the panel keeps whatever rows it
        // already shows.
        if (loadedRecordedActivities == null)
            return;

        view.statsLoadingIndicator().show(true);
        // Sums are kept in long; durations are in milliseconds. For example, activities of 1200 m
        // and 600000 ms and of 800 m and 300000 ms give 2000 m, 900000 ms and a count of 2.
        long totalDistance = 0;
        long totalDuration = 0;
        int numberOfActivities = 0;
        for (RecordedActivity activity : loadedRecordedActivities) {
            numberOfActivities++;
            totalDistance += activity.getTotalDistanceInMeters();
            totalDuration += activity.getRecordedDurationInMS();
        }

        // Clears the old rows before adding new ones, so repeated calls after each load replace
        // the rows rather than stacking them.
        view.statsVSL().removeAllRows();

        VSLLabelRow distanceRow = new VSLLabelRow<>(tokenResolver, null, resourceManager, resourceManager.getString(MyActivitiesResources.TOTAL_DISTANCE_LABEL), null, false, FormField.DataFormatType.DISTANCE);
        distanceRow.setValue(totalDistance);

        VSLLabelRow durationRow = new VSLLabelRow<>(tokenResolver, null, resourceManager, resourceManager.getString(MyActivitiesResources.TOTAL_DURATION_LABEL), null, false, FormField.DataFormatType.DURATION);
        durationRow.setValue(totalDuration);

        // The count row passes a null format type, so it is not formatted as a distance or
        // duration like the two rows above.
        VSLLabelRow nbActivitiesRow = new VSLLabelRow<>(tokenResolver, null, resourceManager, resourceManager.getString(MyActivitiesResources.NB_ACTIVITIES_LABEL), null, false, null);
        nbActivitiesRow.setValue(numberOfActivities);

        view.statsVSL().addRow(distanceRow);
        view.statsVSL().addRow(durationRow);
        view.statsVSL().addRow(nbActivitiesRow);

        view.statsLoadingIndicator().hide(true);
    }

    @Override
    protected boolean canSignOut() {
        return false;
    }

    @Override
    protected boolean canSearchList() {
        return  false;
    }

    @Override
    protected boolean canAccessHamburgerMenu() {
        return false;
    }

    @Override
    protected TextResource getTitle() {
        return MyActivitiesResources.MAIN_TITLE;
    }

    @Override
    protected TextResource getErrorLoadingDataMessage(OndagoError exception) {
        return MyActivitiesResources.ERROR_LOADING_ACTIVITIES;
    }

    @Override
    protected TextResource getEmptyListMessage() {
        return MyActivitiesResources.NO_ACTIVITIES;
    }

    @Override
    protected String getNavigateToDetailButtonTitle() {
        return resourceManager.getString(MyActivitiesResources.VIEW_TITLE_BUTTON);
    }


    @Override
    protected void loadData(BasicListController.DataLoadedCallback<RecordedActivity> dataLoadedCallback) {
        final AuthenticatedUser user = authenticationManager.getAuthenticatedUser();

        // With no user or an anonymous user it returns without calling dataLoadedCallback, so
        // neither success nor failure is reported and the stats indicator is never shown.
        if (user == null || user.isAnonymous()) {
            return;
        }

        // The indicator shown here is hidden in each of the four final branches below, on success
        // and on failure.
        view.statsLoadingIndicator().show(true);
        recordedActivityService.loadAllRecordedActivities(user.getUID(), new BaseOndagoAPIService.ReadCallback<List<RecordedActivity>>() {

            @Override
            public void handleSuccess(List<RecordedActivity> userRecordedActivities) {
                view.statsLoadingIndicator().hide(true);
                loadedRecordedActivities = userRecordedActivities;
                // Sorts the list in place, and the same list is then passed to dataLoadedCallback,
                // so the base list receives it already ordered newest first; statistics are
                // rebuilt before the list is handed on.
                Collections.sort(loadedRecordedActivities, new SortByStartTime());
                updateStatistics();
                dataLoadedCallback.handleSuccess(userRecordedActivities);
            }

            // The first error ex is not passed on; if the fallback also fails, the caller sees
            // only the fallback's error.
            @Override
            public void handleFailure(OndagoError ex) {
                // Fall back to the activities recorded on the available Evouala applications
                evoualaRestAPIService.gatherAvailableApplicationIds(new EvoualaRestAPIService.IdGatheredCallback() {
                    @Override
                    public void handleSuccess(List<Integer> availableMapIds) {
                        // Loads activities only for the application ids just gathered, still
                        // scoped to the same user UID captured before the first request.
                        recordedActivityService.loadRecordedActivitiesForEvoualaApplicationList(user.getUID(), availableMapIds, new BaseOndagoAPIService.ReadCallback<List<RecordedActivity>>() {
                            @Override
                            public void handleSuccess(List<RecordedActivity> evoualaRecordedActivities) {
                                view.statsLoadingIndicator().hide(true);
                                loadedRecordedActivities = evoualaRecordedActivities;
                                // Follows the same store, sort, update and notify order as the
                                // main success path, so both sources reach the list in the same
                                // state.
                                Collections.sort(loadedRecordedActivities, new SortByStartTime());
                                updateStatistics();
                                dataLoadedCallback.handleSuccess(evoualaRecordedActivities);
                            }

                            @Override
                            public void handleFailure(OndagoError ex) {
                                view.statsLoadingIndicator().hide(true);
                                dataLoadedCallback.handleFailure(ex);
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError ex) {
                        view.statsLoadingIndicator().hide(true);
                        dataLoadedCallback.handleFailure(ex);
                    }
                });
            }
        });
    }

    @Override
    protected String getDataTitle(RecordedActivity recordedActivity) {
        return recordedActivity.getName();
    }

    @Override
    public boolean canShowIconImage() {
        return false;
    }

    @Override
    protected String getDataSummary(RecordedActivity recordedActivity) {
        // The start time is used as epoch milliseconds for the Date; the summary looks like
        // "<date> - <distance> - <duration>".
        Date d = new Date(recordedActivity.getStartTime());
        String dateF = resourceManager.formatDateTime(d);
        String distanceF = resourceManager.formatDistance(recordedActivity.getTotalDistanceInMeters());
        String durationF = resourceManager.formatMillisecondsToColumnDuration(recordedActivity.getRecordedDurationInMS());

        return dateF + " - " + distanceF + " - " + durationF;
    }

    @Override
    protected String getDataIconImageUrl(RecordedActivity data) {
        return null;
    }

    @Override
    public boolean canAddData() {
        return false;
    }

    @Override
    public boolean canSyncData() {
        return false;
    }

    @Override
    protected Boolean getDataAvailableOffline(RecordedActivity data) {
        // Every activity is reported as available offline, with no per-item check.
        return true;
    }

    @Override
    protected void syncData(RecordedActivity data) {

    }

    @Override
    protected void navigateToAddNewData(NavigationManager.NavigationManagerCallback<Void> callback) {

    }

    @Override
    protected void navigateToDetail(final RecordedActivity data, NavigationManager.NavigationManagerCallback<Void> callback) {

        // An activity counts as installed only if its recorded bundle id equals one of the locally
        // installed bundle ids; a null bundle list is treated as no bundle installed.
        boolean mapIsInstalled = false;
        List<MapBundle> installedMapBundles = mapBundleDatasource.loadInstalledBundlesLocalFile();
        if (installedMapBundles != null) {
            for (MapBundle bundle : installedMapBundles) {
                if (ObjectUtils.areValuesEqual(data.getRecordedOnBundleId(), bundle.getId())) {
                    mapIsInstalled = true;
                    break;
                }
            }
        }

        // The "recordMyRideOpened" event is logged before any branch is chosen, so it is recorded
        // even when none of the navigation branches below fires.
        analyticsManager.logRecordMyRide("recordMyRideOpened", data.getRecordedOnBundleId(), data.getRecordedOnMapId(),
                data.getId(), null, data.getTotalDistanceInMeters(), data.getAverageSpeedInMetersPerHour(),
                data.getEquipmentId(), data.getRecordedDurationInMS());

        // An installed bundle takes priority over both fallbacks, so the activity opens directly
        // in its map.
        if (mapIsInstalled) {
            navigationManager.navigateToRecordedActivity(data.getRecordedOnBundleId(), data.getRecordedOnMapId(), data.getId());
            return;
        }

        // Without an installed bundle, a known bundle id opens that bundle; otherwise an Evouala
        // application id opens the Evouala view. When both ids are null nothing happens, and
        // callback is not invoked in any branch.
        if (data.getRecordedOnBundleId() != null) {
            navigationManager.navigateToMapBundle(data.getRecordedOnBundleId(), true);
        }
        else if (data.getRecordedOnEvoualaApplicationId() != null) {
            navigationManager.navigateToRecordedActivityForEvoualaApplication(data.getRecordedOnEvoualaApplicationId(), data.getId());
        }
    }

    @Override
    protected boolean canDeleteData() {
        return true;
    }

    @Override
    protected void deleteData(RecordedActivity data, BasicListController.DataDeletedCallback dataDeleteCallback) {
        final AuthenticatedUser user = authenticationManager.getAuthenticatedUser();

        // With no user or an anonymous user there is nothing stored on the server, so success is
        // reported at once without calling the service.
        if (user == null || user.isAnonymous()) {
            dataDeleteCallback.handleSuccess();
            return;
        }

        // The service's success or failure is passed straight to the base class callback, which
        // decides what happens to the list row.
        recordedActivityService.deleteRecordedActivity(user.getUID(), data.getId(), new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                dataDeleteCallback.handleSuccess();
            }

            @Override
            public void handleFailure(OndagoError error) {
                dataDeleteCallback.handleFailure(error);
            }
        });
    }

    @Override
    protected JSONMap convertDataToJSON(RecordedActivity data) {
        // Converts the activity to JSON with the shared V2 converter.
        return activityConverter.convert(data);
    }
}
